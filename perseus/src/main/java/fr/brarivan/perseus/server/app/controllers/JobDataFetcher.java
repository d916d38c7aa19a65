package fr.brarivan.perseus.server.app.controllers;

import fr.brarivan.perseus.server.common.services.api.ICurrentAccountService;
import fr.brarivan.perseus.server.jobs.AbstractJobDTO;
import fr.brarivan.perseus.server.services.jobs.JobManager;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

@QueryDataFetcher(type = "Viewer", field = "job")
public class JobDataFetcher implements IDataFetcherWithFieldCoordinates<AbstractJobDTO> {

    public static final String UID_ARGUMENT = "uid";
    private final JobManager jobManager;
    private final ICurrentAccountService currentAccountService;

    public JobDataFetcher(JobManager jobManager, ICurrentAccountService currentAccountService) {
        this.jobManager = Objects.requireNonNull(jobManager);
        this.currentAccountService = Objects.requireNonNull(currentAccountService);
    }

    @Override
    public AbstractJobDTO get(DataFetchingEnvironment environment) throws Exception {
        String uidArg = environment.getArgument(UID_ARGUMENT);

        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        String ADMINISTRATOR_ROLE = "ROLE_" + "Server Admin";
        boolean isAdministrator = authentication.getAuthorities().stream()
                .map(GrantedAuthority::getAuthority)
                .anyMatch(ADMINISTRATOR_ROLE::equals);

        return jobManager.getJob(Long.parseLong(uidArg))
                .filter(job -> isAdministrator || currentAccountService.getCurrentAccountId().equals(job.getUser().getId()))
                .orElse(null);
    }
}
