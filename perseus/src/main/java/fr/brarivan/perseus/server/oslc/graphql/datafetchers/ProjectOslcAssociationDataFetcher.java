/*
 * Resolves the oslcAssociation field of a Project, returning the descriptor of one OSLC
 * association chosen by its id. The id argument is parsed as a UUID and looked up through the
 * association service. The result is kept only when its project id equals the source project's id,
 * so this field never returns an association that belongs to another project.
 */
package fr.brarivan.perseus.server.oslc.graphql.datafetchers;

import fr.brarivan.perseus.server.oslc.api.IOslcAssociationService;
import fr.brarivan.perseus.server.oslc.dto.OslcAssociationDescriptorDTO;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.project.dto.ProjectDTO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Process the OSLC association fetching for a given project.
 */
@QueryDataFetcher(type = "Project", field = "oslcAssociation")
public class ProjectOslcAssociationDataFetcher implements IDataFetcherWithFieldCoordinates<OslcAssociationDescriptorDTO> {

    private static final Logger LOG = LoggerFactory.getLogger(ProjectOslcAssociationDataFetcher.class);

    /**
     * Name of the GraphQL argument that carries the association id as a string.
     */
    private static final String ASSOCIATION_ID = "associationId"; //$NON-NLS-1$

    private final IOslcAssociationService oslcAssociationService;

    public ProjectOslcAssociationDataFetcher(IOslcAssociationService oslcAssociationService) {
        this.oslcAssociationService = Objects.requireNonNull(oslcAssociationService);
    }

    @Override
    public OslcAssociationDescriptorDTO get(DataFetchingEnvironment environment) throws Exception {
        ProjectDTO project = environment.getSource();
        String projectId = project.id();

        // A malformed id string makes UUID.fromString throw IllegalArgumentException before
        // anything is logged or looked up.
        UUID associationId = UUID.fromString(environment.getArgument(ASSOCIATION_ID));

        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - GraphQL Query %s issued for project '%s' (%s), association=%s", //$NON-NLS-1$
                    SecurityContextHolder.getContext().getAuthentication().getName(), "oslcAssociation", //$NON-NLS-1$
                    project.name(), projectId, associationId));
        }

        // An unknown association id throws NoSuchElementException, and so does the id of an
        // association of another project.
        return oslcAssociationService.findAssociation(associationId).filter(association -> projectId.equals(association.getProjectId())).orElseThrow();
    }

}
