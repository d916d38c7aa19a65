/*
 * Resolves the authors field of a ProjectRevision in GraphQL by asking the revision authors
 * application service for the users tied to the parent revision's id.
 */
package fr.brarivan.ocp.application.history.controllers;

import fr.brarivan.ocp.application.account.dto.UserDTO;
import fr.brarivan.ocp.application.history.dto.ProjectRevisionDTO;
import fr.brarivan.ocp.application.history.services.api.IProjectRevisionAuthorsApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.components.graphql.api.IExceptionWrapper;

@QueryDataFetcher(type = "ProjectRevision", field = "authors")
public class ProjectRevisionAuthorsDataFetcher implements IDataFetcherWithFieldCoordinates<List<UserDTO>> {

    private final IExceptionWrapper exceptionWrapper;

    private final IProjectRevisionAuthorsApplicationService projectRevisionAuthorsService;

    public ProjectRevisionAuthorsDataFetcher(IExceptionWrapper exceptionWrapper, IProjectRevisionAuthorsApplicationService projectRevisionAuthorsService) {
        this.exceptionWrapper = Objects.requireNonNull(exceptionWrapper);
        this.projectRevisionAuthorsService = Objects.requireNonNull(projectRevisionAuthorsService);
    }

    @Override
    public List<UserDTO> get(DataFetchingEnvironment environment) throws Exception {
        // The source is the ProjectRevisionDTO already resolved by the parent field, so this
        // fetcher runs once for each returned revision and needs only its id.
        ProjectRevisionDTO projectRevision = environment.getSource();
        // The lookup is handed to the exception wrapper's list variant as a supplier, so the
        // wrapper is what calls the service.
        return this.exceptionWrapper.wrapList(() ->  this.projectRevisionAuthorsService.getRevisionAuthors(projectRevision.id()));
    }
}
