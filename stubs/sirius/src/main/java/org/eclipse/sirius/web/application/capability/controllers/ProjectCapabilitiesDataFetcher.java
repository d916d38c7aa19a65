// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.application.capability.controllers;

import graphql.execution.DataFetcherResult;
import graphql.schema.DataFetchingEnvironment;

import java.util.Map;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.project.dto.ProjectDTO;

/**
 * Answers Project.capabilities: the ProjectCapabilities fields read the project's id from the local context.
 */
@QueryDataFetcher(type = "Project", field = "capabilities")
public class ProjectCapabilitiesDataFetcher implements IDataFetcherWithFieldCoordinates<DataFetcherResult<Object>> {

    @Override
    public DataFetcherResult<Object> get(DataFetchingEnvironment environment) {
        ProjectDTO project = environment.getSource();
        return DataFetcherResult.newResult().data(new Object()).localContext(Map.of("projectId", project.id())).build();
    }
}
