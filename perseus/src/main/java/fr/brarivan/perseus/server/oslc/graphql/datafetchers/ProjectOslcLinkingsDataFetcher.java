/*
 * Resolves the oslcLinkings field of a GraphQL Project for one metaclass, named by the "type"
 * argument. The argument is parsed into a MetaclassQName before any service call. A value that
 * does not parse is logged at ERROR and rejected with an exception. A valid value is logged at
 * INFO, and the linkings come from IOslcLinkingConfigurationService for the project id and that
 * metaclass.
 */
package fr.brarivan.perseus.server.oslc.graphql.datafetchers;

import fr.brarivan.perseus.server.meta.MetaclassQName;
import fr.brarivan.perseus.server.oslc.api.IOslcLinkingConfigurationService;
import fr.brarivan.perseus.server.oslc.api.graphql.OslcLinking;

import graphql.schema.DataFetchingEnvironment;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.project.dto.ProjectDTO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Fetches the OSLC linkings of a given project for a given metaclass.
 */
@QueryDataFetcher(type = "Project", field = "oslcLinkings")
public class ProjectOslcLinkingsDataFetcher implements IDataFetcherWithFieldCoordinates<Collection<OslcLinking>> {

	private static final Logger LOG = LoggerFactory.getLogger(ProjectOslcLinkingsDataFetcher.class);

	/**
	 * Name of the GraphQL argument that carries the metaclass; it is used both to read the value
	 * and in the error log.
	 */
	private static final String TYPE_ARGUMENT = "type";

	private final IOslcLinkingConfigurationService oslcLinkingConfigurationService;

	@SuppressWarnings("unused")
	public ProjectOslcLinkingsDataFetcher(
			IOslcLinkingConfigurationService oslcLinkingConfigurationService
	) {
		this.oslcLinkingConfigurationService = Objects.requireNonNull(oslcLinkingConfigurationService);
	}

	@Override
	public List<OslcLinking> get(DataFetchingEnvironment environment) throws Exception {
		final ProjectDTO project = environment.getSource();
        String projectId = project.id();
        // getArgument returns null when the argument was not supplied; that null is passed to
        // forString unchanged.
        String typeArgument = environment.getArgument(TYPE_ARGUMENT);
        // The null check below treats a null result from forString as an unusable type string.
        MetaclassQName type = MetaclassQName.forString(typeArgument);
        // An invalid type stops the request before the service is called, so no linkings are
        // looked up for a bad metaclass.
        if (type == null) {
            LOG.error(String.format(
                    "%s - GraphQL Query oslcLinkings issued for project '%s' (%s) with invalid argument '%s': %s",
                    SecurityContextHolder.getContext().getAuthentication().getName(),
                    project.name(),
                    projectId, TYPE_ARGUMENT,
                    typeArgument));
            // The exception leaves get, so graphql-java reports it as an error on this field
            // instead of a value.
            throw new IllegalArgumentException("Invalid type " + typeArgument);
        } else {
	        // The success message is formatted only when INFO is enabled, while the error above is
	        // always logged.
	        if (LOG.isInfoEnabled()) {
	            LOG.info(String.format(
	                    "%s - GraphQL Query oslcLinkings issued for project '%s' (%s) for metaclass %s",
	                    SecurityContextHolder.getContext().getAuthentication().getName(),
	                    project.name(),
	                    projectId, type));
	        }
        }
		// Reached only with a parsed, non-null type.
		return this.oslcLinkingConfigurationService.getOslcLinkings(projectId, type);
	}

}
