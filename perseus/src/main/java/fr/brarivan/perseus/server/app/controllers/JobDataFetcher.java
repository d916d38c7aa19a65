package fr.brarivan.perseus.server.app.controllers;

import fr.brarivan.perseus.server.jobs.AbstractJobDTO;
import fr.brarivan.perseus.server.services.jobs.JobManager;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

@QueryDataFetcher(type = "Viewer", field = "job")
public class JobDataFetcher implements IDataFetcherWithFieldCoordinates<AbstractJobDTO> {

    public static final String UID_ARGUMENT = "uid";
    private final JobManager jobManager;

    public JobDataFetcher(JobManager jobManager) {
        this.jobManager = Objects.requireNonNull(jobManager);
    }

    @Override
    public AbstractJobDTO get(DataFetchingEnvironment environment) throws Exception {
        String uidArg = environment.getArgument(UID_ARGUMENT);
        return jobManager.getJob(Long.parseLong(uidArg)).orElse(null);
    }
}
