/*
 * Answers oslcAssociations for a GraphQL ProjectSummary rather than a Project. It reads the id
 * from the parent summary, logs the caller and id at INFO, and returns the descriptors that
 * IOslcAssociationService gives for that id. It mirrors the Project fetcher but works from a
 * summary object.
 */
package fr.brarivan.perseus.server.oslc.graphql.datafetchers;

import fr.brarivan.perseus.server.oslc.api.IOslcAssociationService;
import fr.brarivan.perseus.server.oslc.dto.OslcAssociationDescriptorDTO;
import fr.brarivan.perseus.server.services.api.project.ProjectSummary;

import graphql.schema.DataFetchingEnvironment;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Fetches OSLC Association descriptors for a ProjectSummary.
 */
@QueryDataFetcher(type = "ProjectSummary", field = "oslcAssociations")
public class ProjectSummaryOslcAssociationsDataFetcher implements IDataFetcherWithFieldCoordinates<Collection<OslcAssociationDescriptorDTO>> {

    private static final Logger LOG = LoggerFactory.getLogger(ProjectSummaryOslcAssociationsDataFetcher.class);

    private final IOslcAssociationService oslcAssociationService;

    @SuppressWarnings("unused")
    public ProjectSummaryOslcAssociationsDataFetcher(IOslcAssociationService oslcAssociationService) {
        this.oslcAssociationService = Objects.requireNonNull(oslcAssociationService);
    }

    @Override
    public List<OslcAssociationDescriptorDTO> get(DataFetchingEnvironment environment) throws Exception {
        // The source must be a ProjectSummary; any other parent type fails this cast with
        // ClassCastException.
        var project = (ProjectSummary) environment.getSource();
        var projectId = project.getId();
        // The message carries only the id, because the project name is not read from the summary.
        if (LOG.isInfoEnabled()) {
            LOG.info(String.format(
                    "%s - GraphQL Query oslcAssociations issued for project with id '%s'",
                    SecurityContextHolder.getContext().getAuthentication().getName(),
                    projectId));
        }
        // The descriptor list is returned as the service built it.
        return this.oslcAssociationService.getOslcAssociationDescriptors(projectId);
    }
}
