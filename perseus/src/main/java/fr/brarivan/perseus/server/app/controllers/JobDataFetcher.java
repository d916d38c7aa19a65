/*
 * Answers the Viewer job query by parsing the uid argument as a long, fetching that job from the
 * JobManager, and returning it only when the caller is a server admin or the job's user id equals
 * the current account id. Otherwise the field resolves to null, exactly as for a uid the manager
 * does not know.
 */
package fr.brarivan.perseus.server.app.controllers;

import fr.brarivan.perseus.server.common.services.api.IAccountRoleService;
import fr.brarivan.perseus.server.common.services.api.ICurrentAccountService;
import fr.brarivan.perseus.server.jobs.AbstractJobDTO;
import fr.brarivan.perseus.server.services.jobs.JobManager;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.springframework.security.core.context.SecurityContextHolder;

@QueryDataFetcher(type = "Viewer", field = "job")
public class JobDataFetcher implements IDataFetcherWithFieldCoordinates<AbstractJobDTO> {

    public static final String UID_ARGUMENT = "uid";
    private final JobManager jobManager;
    private final ICurrentAccountService currentAccountService;
    private final IAccountRoleService accountRoleService;

    public JobDataFetcher(JobManager jobManager, ICurrentAccountService currentAccountService, IAccountRoleService accountRoleService) {
        this.jobManager = Objects.requireNonNull(jobManager);
        this.currentAccountService = Objects.requireNonNull(currentAccountService);
        this.accountRoleService = Objects.requireNonNull(accountRoleService);
    }

    @Override
    public AbstractJobDTO get(DataFetchingEnvironment environment) throws Exception {
        String uidArg = environment.getArgument(UID_ARGUMENT);
        // Admin status comes from the Spring Security authentication bound to the current thread
        // and is computed once, before the lookup.
        boolean isAdministrator = accountRoleService.isServerAdmin(SecurityContextHolder.getContext().getAuthentication());

        // Long.parseLong throws NumberFormatException for a non-numeric or missing uid; a job
        // hidden by the filter and a nonexistent job both end as null.
        return jobManager.getJob(Long.parseLong(uidArg))
                .filter(job -> isAdministrator || currentAccountService.getCurrentAccountId().equals(job.getUser().getId()))
                .orElse(null);
    }
}
