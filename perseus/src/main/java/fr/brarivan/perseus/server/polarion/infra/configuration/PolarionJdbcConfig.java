package fr.brarivan.perseus.server.polarion.infra.configuration;

import org.springframework.context.annotation.Configuration;
import org.springframework.data.jdbc.repository.config.EnableJdbcRepositories;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * Configuration class for Spring Data JDBC.
 */
@Configuration
@EnableTransactionManagement
@EnableJdbcRepositories(basePackages = "fr.brarivan.perseus.server.polarion.domain")
public class PolarionJdbcConfig
{
}
