// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.infrastructure.configuration.persistence;

import org.springframework.context.annotation.Configuration;
import org.springframework.data.jdbc.repository.config.EnableJdbcRepositories;

/**
 * Turns the repositories of the domain into Spring Data JDBC repositories.
 */
@Configuration
@EnableJdbcRepositories(basePackages = "org.eclipse.sirius.web.domain")
public class DomainJdbcConfiguration {
}
