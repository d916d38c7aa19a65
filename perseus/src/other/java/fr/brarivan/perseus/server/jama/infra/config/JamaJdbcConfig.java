/*
 * Turns on annotation-driven transactions and Spring Data JDBC repository scanning, limited to the
 * jama domain package.
 */
package fr.brarivan.perseus.server.jama.infra.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.data.jdbc.repository.config.EnableJdbcRepositories;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@EnableTransactionManagement
@EnableJdbcRepositories(basePackages = "fr.brarivan.perseus.server.jama.domain")
public class JamaJdbcConfig {

}
