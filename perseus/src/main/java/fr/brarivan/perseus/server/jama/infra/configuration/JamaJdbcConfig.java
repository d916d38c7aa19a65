package fr.brarivan.perseus.server.jama.infra.configuration;

import org.springframework.context.annotation.Configuration;
import org.springframework.data.jdbc.repository.config.EnableJdbcRepositories;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * Enables transaction management and
 * activates automatic SpringData-JDBC repositories on this context.
 *
 */
@Configuration
@EnableTransactionManagement
@EnableJdbcRepositories(basePackages = "fr.brarivan.perseus.server.jama.domain")
public class JamaJdbcConfig {

}
