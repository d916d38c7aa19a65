package fr.brarivan.perseus.server.oslc.infra.configuration;

import org.springframework.context.annotation.Configuration;
import org.springframework.data.jdbc.repository.config.EnableJdbcRepositories;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * Specific configuration for Spring JDBC in services.oslc. The JDBC infrastructure is used for external requests.
 */
@Configuration
@EnableTransactionManagement
@EnableJdbcRepositories(basePackages = { "fr.brarivan.perseus.server.oslc.domain" })
public class OslcJdbcConfig {
}
