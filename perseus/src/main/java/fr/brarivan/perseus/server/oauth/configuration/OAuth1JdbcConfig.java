/*
 * Turns on Spring's annotation-driven transaction management and scans the OAuth bounded-contexts
 * package for Spring Data JDBC repository interfaces to implement.
 */
package fr.brarivan.perseus.server.oauth.configuration;

import org.springframework.context.annotation.Configuration;
import org.springframework.data.jdbc.repository.config.EnableJdbcRepositories;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@EnableTransactionManagement
@EnableJdbcRepositories(basePackages = "fr.brarivan.perseus.server.oauth.boundedcontexts")
public class OAuth1JdbcConfig {

}
