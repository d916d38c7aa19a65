/*
 * Resolves the oslcLinkingConfiguration field of a GraphQL Project to a JSON string. It takes the
 * project id from the parent ProjectDTO, logs the request at INFO, and asks
 * IOslcLinkingConfigurationService for that project's configuration. An absent configuration
 * becomes null.
 */
package fr.brarivan.perseus.server.oslc.graphql.datafetchers;

import fr.brarivan.perseus.server.oslc.api.IOslcLinkingConfigurationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.project.dto.ProjectDTO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Fetches the JSON configuration of OSLC linking for a given project.
 */
@QueryDataFetcher(type = "Project", field = "oslcLinkingConfiguration")
public class ProjectOslcLinkingConfigurationDataFetcher implements IDataFetcherWithFieldCoordinates<String> {

	private static final Logger LOG = LoggerFactory.getLogger(ProjectOslcLinkingConfigurationDataFetcher.class);

	private final IOslcLinkingConfigurationService oslcLinkingConfigurationService;

	public ProjectOslcLinkingConfigurationDataFetcher(IOslcLinkingConfigurationService oslcLinkingConfigurationService) {
		this.oslcLinkingConfigurationService = Objects.requireNonNull(oslcLinkingConfigurationService);
	}

	@Override
	public String get(DataFetchingEnvironment environment) throws Exception {
		// getSource is generic, so this assignment is an unchecked cast; a source that is not a
		// ProjectDTO fails with ClassCastException.
		final ProjectDTO project = environment.getSource();
        String projectId = project.id();
        // The formatted message and authentication lookup are built only when INFO is enabled.
        if (LOG.isInfoEnabled()) {
            LOG.info(String.format(
                    "%s - GraphQL Query oslcLinkingConfiguration issued for project '%s' (%s)",
                    SecurityContextHolder.getContext().getAuthentication().getName(),
                    project.name(),
                    projectId));
        }
		// An empty Optional maps to null, so a project without configuration yields a null field
		// rather than an error.
		return this.oslcLinkingConfigurationService.getProjectJsonConfiguration(projectId).orElse(null);
	}

}
