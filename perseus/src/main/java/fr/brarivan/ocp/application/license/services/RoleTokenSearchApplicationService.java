/*
 * Sums token seats per role over all active tokens. For each role with at least one active token,
 * it reports the role name, the total seat count and the number of assigned seats. Roles are
 * loaded once into a map by id, and running totals are kept in a map keyed by role id.
 */
package fr.brarivan.ocp.application.license.services;

import fr.brarivan.ocp.application.license.dto.RoleTokenUsageDTO;
import fr.brarivan.ocp.application.license.services.api.IRoleTokenSearchApplicationService;
import fr.brarivan.ocp.application.role.dto.RoleDTO;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Role;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IRoleSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.license.Token;
import fr.brarivan.ocp.domain.boundedcontexts.license.services.api.ITokenSearchService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RoleTokenSearchApplicationService implements IRoleTokenSearchApplicationService {

    private final ITokenSearchService tokenSearchService;

    private final IRoleSearchService roleSearchService;

    public RoleTokenSearchApplicationService(ITokenSearchService tokenSearchService, IRoleSearchService roleSearchService) {
        this.tokenSearchService = Objects.requireNonNull(tokenSearchService);
        this.roleSearchService = Objects.requireNonNull(roleSearchService);
    }

    @Override
    @Transactional(readOnly = true)
    @PreAuthorize("hasPermission(null, 'License', 'list')")
    public List<RoleTokenUsageDTO> getRoleTokenUsages() {
        HashMap<UUID, RoleTokenUsageDTO> roleToTokenUsage = new HashMap<>();
        // Collectors.toMap throws IllegalStateException if two roles share an id.
        Map<UUID, Role> roles = this.roleSearchService.findAll().stream().collect(Collectors.toMap(Role::getId, Function.identity()));
        for (Token token : this.tokenSearchService.findAllActive()) {
            UUID roleId = token.getRole().getId();
            // Each assignment on a token counts as one assigned seat.
            int assignedTokenCount = token.getAssignments().size();
            int totalTokenCount = token.getTotalTokenCount();

            RoleTokenUsageDTO previousRoleDto = roleToTokenUsage.get(roleId);
            RoleDTO roleDto = null;
            // Later tokens of the same role add to the stored totals: tokens with 5 seats/2
            // assigned and 3 seats/1 assigned end as 8 and 3.
            if (previousRoleDto != null) {
                assignedTokenCount += previousRoleDto.assignedTokenCount();
                totalTokenCount += previousRoleDto.totalTokenCount();
                roleDto = previousRoleDto.role();
            } else {
                // The role name is resolved only for the first token seen for that role, then
                // carried over in the stored DTO.
                Role role = roles.get(token.getRole().getId());
                roleDto = new RoleDTO(role.getName());
            }
            roleToTokenUsage.put(roleId, new RoleTokenUsageDTO(roleDto, totalTokenCount, assignedTokenCount));
        }
        // Returns an unmodifiable list whose order follows HashMap iteration and is therefore
        // unspecified.
        return List.copyOf(roleToTokenUsage.values());
    }
}
