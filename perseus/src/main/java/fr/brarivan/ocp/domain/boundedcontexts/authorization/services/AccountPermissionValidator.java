/*
 * Decides whether a user may perform an action on an Account target by finding the caller's own
 * account and checking its role's permissions. hasPermission first gates on canValidate, then
 * resolves the caller's role through the account search service and asks the role search service
 * whether a matching permission exists for the target account. Both services are required to be
 * non-null when the validator is built.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.IOCPUser;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IPermissionValidator;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IRoleSearchService;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;

@Service
public class AccountPermissionValidator implements IPermissionValidator {

    private final IAccountSearchService accountSearchService;
    private final IRoleSearchService roleSearchService;

    public AccountPermissionValidator(IAccountSearchService accountSearchService, IRoleSearchService roleSearchService) {
        this.accountSearchService = Objects.requireNonNull(accountSearchService);
        this.roleSearchService = Objects.requireNonNull(roleSearchService);
    }


    /**
     * Accepts only the exact, case-sensitive text "Account"; a null type gives false instead of
     * throwing.
     */
    @Override
    public boolean canValidate(String targetType) {
        return "Account".equals(targetType);
    }

    /**
     * The caller's identity comes from ocpUser, while username names the account being acted on
     * and is passed as the resource id in the permission check.
     */
    @Override
    public boolean hasPermission(IOCPUser ocpUser, String targetType, String username, String permission) {
        // Stays false for any other target type, for a caller with no account, and for an account
        // with no role.
        boolean hasPermission = false;
        if (canValidate(targetType)) {
            String currentUsername = ocpUser.getUsername();
            Optional<Account> optionalAccount = this.accountSearchService.findByUsername(currentUsername);

            // The Optional holds at most one account, so at most one role id is checked; anyMatch
            // returns false when the stream is empty after dropping a null role.
            hasPermission = optionalAccount.stream()
                    .map(Account::getRole)
                    .filter(Objects::nonNull)
                    .map(AggregateReference::getId)
                    .anyMatch(roleId -> this.roleSearchService.existsPermissionByResourceTypeAndActionAndResourceId(List.of(roleId), targetType, permission, username));
        }
        return hasPermission;
    }
}
