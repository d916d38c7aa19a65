/*
 * Resolves the oslcLinkingConfigurationEnabled flag of a GraphQL Project. It reads the parent
 * ProjectDTO, logs the caller and project at INFO, then asks IOslcLinkingConfigurationService
 * whether the project's configuration is enabled. The service's answer is returned unchanged.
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
 * Fetches the OSLC Linking Configuration enabled status of a project.
 */
@QueryDataFetcher(type = "Project", field = "oslcLinkingConfigurationEnabled")
public class ProjectOslcLinkingConfigurationEnabledDataFetcher implements IDataFetcherWithFieldCoordinates<Boolean> {

	private static final Logger LOG = LoggerFactory.getLogger(ProjectOslcLinkingConfigurationEnabledDataFetcher.class);

	private final IOslcLinkingConfigurationService oslcLinkingConfigurationService;

	public ProjectOslcLinkingConfigurationEnabledDataFetcher(IOslcLinkingConfigurationService oslcLinkingConfigurationService) {
		this.oslcLinkingConfigurationService = Objects.requireNonNull(oslcLinkingConfigurationService);
	}

	@Override
	public Boolean get(DataFetchingEnvironment environment) throws Exception {
		// The parent Project resolved earlier in the query is the source; a source of another type
		// fails here with ClassCastException.
		final ProjectDTO project = environment.getSource();
        String projectId = project.id();
        // Logging is guarded so no message is formatted when INFO is disabled.
        if (LOG.isInfoEnabled()) {
            LOG.info(String.format(
                    "%s - GraphQL Query oslcLinkingConfigurationEnabled issued for project '%s' (%s)",
                    SecurityContextHolder.getContext().getAuthentication().getName(),
                    project.name(),
                    projectId));
        }
		// The service's answer is the whole field value; this fetcher adds no default of its own.
		return this.oslcLinkingConfigurationService.isProjectConfigurationEnabled(projectId);
	}

}
