/*
 * Verifies that every stored role has exactly the permissions listed for its name in a fixed
 * table. Method o loads all roles in a read-only transaction and returns Oo only when each role
 * matches, and oO otherwise. A role matches when its name is a key of the table and its permission
 * count equals the table's count for that name. It must also hold every listed permission, with
 * its permissions rendered as "resourceType:action" keys.
 */
package fr.brarivan.ocp.application.license.services;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.Permission;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Role;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IRoleSearchService;
import fr.brarivan.ocp.license.token.common.Odkje;
import fr.brarivan.ocp.license.validator.decisionvoters.api.OOOOOOOOOO;
import fr.brarivan.ocp.license.validator.decisionvoters.api.OoooOooO;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RolePermissionDecisionVoter implements OoooOooO {

    // Exact permission set each known role is expected to have
    private final static Map<String, List<String>> ROLE_PERMISSIONS = Map.of(
            "Server Admin", List.of(
                    "Account:list",
                    "Account:view",
                    "Account:view_activity",
                    "Account:create",
                    "Account:edit",
                    "License:list",
                    "License:register",
                    "License:edit",
                    "License:delete",
                    "User:view",
                    "Organization:view"
            ),
            "Administrator", List.of(
                    "User:view",
                    "User:list_organization_memberships",
                    "User:list_owned_organizations",
                    "User:list_teams",
                    "User:create_project",
                    "User:upload_project",
                    "Project:list",
                    "Project:create",
                    "Project:upload",
                    "Project:download",
                    "Project:rename",
                    "Project:delete",
                    "Project:edit",
                    "Project:duplicate",
                    "Project:view",
                    "Project:update_visibility",
                    "Project:list_webhooks",
                    "Project:create_webhook",
                    "Project:delete_webhook",
                    "Project:list_branches",
                    "Project:create_branch",
                    "ProjectSettings:view",
                    "ProjectSettings#images:view",
                    "ProjectSettings#visibility:view",
                    "ProjectSettings#webhooks:view",
                    "Team:create",
                    "Team:edit",
                    "Team:view",
                    "Team:delete",
                    "Team:list",
                    "Account:add_team",
                    "Organization:add_team",
                    "Organization:create_project",
                    "Organization:upload_project",
                    "Organization:view",
                    "Organization:create",
                    "Organization:list_teams",
                    "Organization:list_members",
                    "Organization:invite_members",
                    "Organization:remove_member",
                    "Organization:edit_member_role",
                    "Organization:delete",
                    "Organization:list",
                    "Organization:list_memberships",
                    "OrganizationSettings:view",
                    "Library:list",
                    "Library:view"
            ),
            "Contributor", List.of(
                    "User:view",
                    "User:list_organization_memberships",
                    "User:list_teams",
                    "User:create_project",
                    "User:upload_project",
                    "Project:list",
                    "Project:create",
                    "Project:upload",
                    "Project:download",
                    "Project:rename",
                    "Project:delete",
                    "Project:edit",
                    "Project:duplicate",
                    "Project:view",
                    "Project:update_visibility",
                    "Project:list_branches",
                    "Project:create_branch",
                    "ProjectSettings:view",
                    "ProjectSettings#images:view",
                    "ProjectSettings#visibility:view",
                    "ProjectSettings#webhooks:view",
                    "Team:create",
                    "Team:edit",
                    "Team:view",
                    "Team:delete",
                    "Team:list",
                    "Account:add_team",
                    "Organization:view",
                    "Organization:list_memberships",
                    "Library:list",
                    "Library:view"
            ),
            "Viewer", List.of(
                    "User:view",
                    "User:list_organization_memberships",
                    "Project:list",
                    "Project:download",
                    "Project:view",
                    "Project:list_branches",
                    "Organization:view",
                    "Organization:list_memberships"
            )
    );

    /**
     * Source of the roles checked on each call to o.
     */
    private final IRoleSearchService roleSearchService;

    public RolePermissionDecisionVoter(IRoleSearchService roleSearchService) {
        this.roleSearchService = Objects.requireNonNull(roleSearchService);
    }

    /**
     * The context argument is not read; the outcome depends only on the stored roles.
     */
    @Override
    @Transactional(readOnly = true)
    public OOOOOOOOOO o(Odkje context) {
        // allMatch stops at the first role that fails; with no roles at all it yields true, so an
        // empty role list gives Oo.
        boolean allRolesMatch = this.roleSearchService.findAll().stream()
                .allMatch(this::matchesRolePermissions);
        // Starts from oO so that any mismatch, including a single role with a name the table
        // lacks, leaves oO as the result.
        OOOOOOOOOO decision = OOOOOOOOOO.oO;
        if (allRolesMatch) {
            decision = OOOOOOOOOO.Oo;
        }
        return decision;
    }

    /**
     * Returns false at once for a name absent from the table, since no expected set exists to
     * compare against.
     */
    private boolean matchesRolePermissions(Role role) {
        if (!ROLE_PERMISSIONS.containsKey(role.getName())) {
            return false;
        }
        List<String> expectedPermissions = ROLE_PERMISSIONS.get(role.getName());
        // Permissions are turned into string keys and put in a set, so two permissions with the
        // same key count once here.
        Set<String> actualPermissions = role.getPermissions().stream()
                .map(this::toPermissionKey)
                .collect(Collectors.toSet());

        // The size comes from the role's own permissions, not the key set. A Viewer with the 8
        // listed permissions matches. One with a 9th extra permission fails on size, and one with
        // 8 where a listed entry is swapped for another fails containsAll.
        boolean sameSize = role.getPermissions().size() == expectedPermissions.size();
        // Both checks are needed: equal size alone would accept a different set, and containsAll
        // alone would accept extra permissions.
        return sameSize && actualPermissions.containsAll(expectedPermissions);
    }

    /**
     * Builds "resourceType:action" and appends ":resourceId" when a resource id is set, so a
     * resource-scoped permission gets a three-part key, unlike the two-part entries in the table.
     */
    private String toPermissionKey(Permission permission) {
        String key = permission.getResourceType() + ":" + permission.getAction();
        if (permission.getResourceId() != null) {
            key = key + ":" + permission.getResourceId();
        }
        return key;
    }
}
