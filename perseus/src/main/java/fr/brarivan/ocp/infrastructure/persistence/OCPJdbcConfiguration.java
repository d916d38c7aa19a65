package fr.brarivan.ocp.infrastructure.persistence;

import org.springframework.context.annotation.Configuration;
import org.springframework.data.jdbc.repository.config.EnableJdbcRepositories;

/**
 * Registers the Spring Data JDBC repositories of the platform's domain.
 */
@Configuration
@EnableJdbcRepositories(basePackages = "fr.brarivan.ocp.domain")
public class OCPJdbcConfiguration {
}
