/*
 * Answers the oslcAssociations field of a GraphQL Project by reading the parent ProjectDTO,
 * logging the caller and project, and handing the project id to IOslcAssociationService. The
 * fetcher keeps no state of its own apart from the injected service and logger, so each call
 * depends only on its environment. The service's list is returned unchanged, which narrows the
 * declared Collection type to List as a covariant override allows.
 */
package fr.brarivan.perseus.server.oslc.graphql.datafetchers;

import fr.brarivan.perseus.server.oslc.api.IOslcAssociationService;
import fr.brarivan.perseus.server.oslc.dto.OslcAssociationDescriptorDTO;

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
 * Fetches configured OSLC Association descriptors for a project.
 */
@QueryDataFetcher(type = "Project", field = "oslcAssociations")
public class ProjectOslcAssociationsDataFetcher implements IDataFetcherWithFieldCoordinates<Collection<OslcAssociationDescriptorDTO>> {

    private static final Logger LOG = LoggerFactory.getLogger(ProjectOslcAssociationsDataFetcher.class);

    private final IOslcAssociationService oslcAssociationService;

    @SuppressWarnings("unused")
    public ProjectOslcAssociationsDataFetcher(IOslcAssociationService oslcAssociationService) {
        this.oslcAssociationService = Objects.requireNonNull(oslcAssociationService);
    }

    @Override
    public List<OslcAssociationDescriptorDTO> get(DataFetchingEnvironment environment) throws Exception {
        // The field is bound to the Project type, so the source is the parent object already
        // resolved for that field; the cast assumes it is a ProjectDTO and throws
        // ClassCastException otherwise.
        var project = (ProjectDTO) environment.getSource();
        var projectId = project.id();
        // The guard skips String.format and the security-context lookup when INFO is off.
        if (LOG.isInfoEnabled()) {
            LOG.info(String.format(
                    "%s - GraphQL Query oslcAssociations issued for project '%s' (%s)",
                    SecurityContextHolder.getContext().getAuthentication().getName(),
                    project.name(),
                    projectId));
        }
        // Nothing is filtered or copied here.
        return this.oslcAssociationService.getOslcAssociationDescriptors(projectId);
    }
}
