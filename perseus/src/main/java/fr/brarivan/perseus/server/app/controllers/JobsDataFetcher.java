/*
 * Answers the Viewer jobs query by reading the days argument and checking whether the caller is a
 * server admin: an admin gets JobManager's getAllJobs result for that days value, any other caller
 * gets getJobs for the same days and the current account id. The meaning of days is left to
 * JobManager.
 */
package fr.brarivan.perseus.server.app.controllers;

import fr.brarivan.perseus.server.common.services.api.IAccountRoleService;
import fr.brarivan.perseus.server.common.services.api.ICurrentAccountService;
import fr.brarivan.perseus.server.jobs.AbstractJobDTO;
import fr.brarivan.perseus.server.services.jobs.JobManager;

import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.springframework.security.core.context.SecurityContextHolder;

@QueryDataFetcher(type = "Viewer", field = "jobs")
public class JobsDataFetcher implements IDataFetcherWithFieldCoordinates<List<AbstractJobDTO>> {
    public static final String DAYS_ARGUMENT = "days";
    private final JobManager jobManager;
    private final ICurrentAccountService currentAccountService;
    private final IAccountRoleService accountRoleService;

    public JobsDataFetcher(JobManager jobManager, ICurrentAccountService currentAccountService, IAccountRoleService accountRoleService) {
        this.jobManager = Objects.requireNonNull(jobManager);
        this.currentAccountService = Objects.requireNonNull(currentAccountService);
        this.accountRoleService = Objects.requireNonNull(accountRoleService);
    }

    @Override
    public List<AbstractJobDTO> get(DataFetchingEnvironment environment) throws Exception {
        Object daysArg = environment.getArgument(DAYS_ARGUMENT);
        // Casting an Object to int unboxes through Integer, so a missing argument throws
        // NullPointerException and a value of another boxed type throws ClassCastException.
        int days = (int) daysArg;

        // Uses the thread-bound security context, as the single-job fetcher does, so both fetchers
        // apply the same admin rule.
        boolean isAdministrator = accountRoleService.isServerAdmin(SecurityContextHolder.getContext().getAuthentication());

        if (isAdministrator) {
            return jobManager.getAllJobs(days);
        } else {
            // For a non-admin the account id is the only filter passed, so visibility of other
            // users' jobs rests on JobManager applying it.
            return jobManager.getJobs(days, currentAccountService.getCurrentAccountId());
        }

    }
}
