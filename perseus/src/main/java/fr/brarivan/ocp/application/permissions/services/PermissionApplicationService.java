/*
 * Resolves which access levels the signed-in account holds on one project, returning an empty set
 * when the project does not exist. It first checks that the project exists through the project
 * search service, then asks the bypass predicate whether authorization should be skipped. Only
 * when it is not skipped does it resolve the current account and delegate to the domain permission
 * service. The whole lookup runs in one read-only transaction.
 */
package fr.brarivan.ocp.application.permissions.services;

import fr.brarivan.ocp.application.permissions.services.api.IPermissionApplicationService;
import fr.brarivan.ocp.domain.boundedcontexts.account.AccountIdProvider;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IAuthorizationBypassPredicate;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IPermissionService;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.eclipse.sirius.web.domain.boundedcontexts.project.services.api.IProjectSearchService;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Application Service for Permission-related operations.
 * 
 * <p>
 * This service is responsible for orchestrating permission checks. Business rules are delegated to domain services.
 */
@Service
public class PermissionApplicationService implements IPermissionApplicationService {

    private final IPermissionService permissionService;
    private final IProjectSearchService projectSearchService;
    private final IAuthorizationBypassPredicate authorizationBypassPredicate;

    public PermissionApplicationService(IPermissionService permissionService, IProjectSearchService projectSearchService,
            IAuthorizationBypassPredicate authorizationBypassPredicate) {
        this.permissionService = Objects.requireNonNull(permissionService);
        this.projectSearchService = Objects.requireNonNull(projectSearchService);
        this.authorizationBypassPredicate = Objects.requireNonNull(authorizationBypassPredicate);
    }

    @Override
    @Transactional(readOnly = true)
    public Set<String> getCurrentUserProjectAccessLevels(AggregateReference<Project, String> project) {
        // Stays empty when the project id is unknown, so a missing project yields no access levels
        // rather than an error.
        Set<String> result = Set.of();
        if (this.projectSearchService.existsById(project.getId())) {
            // Checked before the account lookup, so a bypassed request never needs a current
            // account to be available.
            if (this.authorizationBypassPredicate.shouldBypassAuthorization()) {
                // Authorization bypassed: grant every access level
                result = Set.of("ADMIN", "WRITE", "READ");
            } else {
                // Otherwise: check actual user permissions
                UUID accountId = AccountIdProvider.getCurrentAccount().getId();
                // Needs a current account on this thread; the domain service's set is returned as
                // is.
                result = this.permissionService.findProjectUserAccessLevels(project.getId(), accountId);
            }
        }
        return result;
    }
}
