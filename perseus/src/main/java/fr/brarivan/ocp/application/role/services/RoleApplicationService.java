/*
 * Converts domain roles into RoleDTO records that carry only the role name, for the application
 * layer. It returns either every role or only the roles of the currently signed-in account, and
 * both queries run in read-only transactions.
 */
package fr.brarivan.ocp.application.role.services;

import fr.brarivan.ocp.application.role.dto.RoleDTO;
import fr.brarivan.ocp.application.role.services.api.IRoleApplicationService;
import fr.brarivan.ocp.domain.boundedcontexts.account.AccountIdProvider;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IRoleSearchService;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RoleApplicationService implements IRoleApplicationService {

    private final IRoleSearchService roleSearchService;


    public RoleApplicationService(IRoleSearchService roleSearchService) {
        this.roleSearchService = Objects.requireNonNull(roleSearchService);
    }

    /**
     * Spring Security evaluates the permission expression before the lookup runs, with a null
     * target, the type Account and the permission list. A denied check stops the call.
     */
    @Override
    @Transactional(readOnly = true)
    @PreAuthorize("hasPermission(null, 'Account', 'list')")
    public List<RoleDTO> findAll() {
        return this.roleSearchService.findAll().stream()
                .map(role -> new RoleDTO(role.getName()))
                .toList();
    }

    @Override
    @Transactional(readOnly = true)
    public List<RoleDTO> findCurrentUserRoles() {
        // When no current account is set, ofNullable yields an empty stream, so the result is an
        // empty list rather than an error.
        return Optional.ofNullable(AccountIdProvider.getCurrentAccount()).stream()
                .flatMap(accountId -> this.roleSearchService.findAllByAccountId(accountId).stream()
                        .map(role -> new RoleDTO(role.getName())))
                .toList();
    }
}
