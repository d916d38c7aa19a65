/*
 * Answers whether an account may act on a project with a named permission, using one SQL query
 * that returns a single boolean. The account qualifies if it owns the project, if it belongs to a
 * team whose access rule on the project has a role carrying a permission of that name, or if it is
 * a member with role 'admin' of an organization owning the project.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IProjectPermissionPredicate;

import java.util.Objects;
import java.util.UUID;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;

/**
 * Used to evaluate whether a user has the permission to access a project.
 *
 */
@Service
public class ProjectPermissionPredicate implements IProjectPermissionPredicate {

    /**
     * Runs the raw SQL below with named parameters bound by name.
     */
    private final JdbcClient jdbcClient;

    public ProjectPermissionPredicate(JdbcClient jdbcClient) {
        this.jdbcClient = Objects.requireNonNull(jdbcClient);
    }

    /**
     * The permission name is used only in the team case, so direct ownership and organization
     * admin membership grant any permission whatever its name. The three EXISTS clauses are joined
     * by OR into one selected column with no FROM, so the query yields exactly one row, which
     * single() reads as the answer. When no case matches, the result is false. Matching is on the
     * exact project id, account id and permission name.
     */
    @Override
    public boolean hasProjectPermission(UUID accountId, String projectId, String permission) {
        // @formatter:off
        String sql = """
                SELECT (
                    -- Case 1: The account is the owner of the project

                    EXISTS(
                        SELECT 1
                        FROM project_ownership AS projectOwnership
                        WHERE projectOwnership.project_id = :projectId
                        AND projectOwnership.owner_id = :accountId
                    )

                    OR

                    -- Case 2: The account is in a team with access to the project with the proper permission

                    EXISTS(
                        SELECT 1
                        FROM team
                        INNER JOIN membership ON team.id = membership.team_id
                        INNER JOIN project_access_rule AS projectAccessRule ON team.id = projectAccessRule.team_id
                        INNER JOIN project_role AS projectRole ON projectRole.id = projectAccessRule.project_role_id
                        INNER JOIN project_permission AS projectPermission ON projectPermission.project_role_id = projectRole.id
                        WHERE projectAccessRule.project_id = :projectId
                        AND membership.member_id = :accountId
                        AND projectPermission.name = :permission
                    )

                    OR

                    -- Case 3: The account is an admin of the organization owning the project

                    EXISTS(
                        SELECT 1
                        FROM organization
                        INNER JOIN organization_membership AS organizationMembership ON organizationMembership.organization_id = organization.id
                        INNER JOIN organization_project_ownership AS organizationProjectOwnership ON organizationProjectOwnership.owner_id = organization_id
                        WHERE organizationProjectOwnership.project_id = :projectId
                        AND organizationMembership.member_id = :accountId
                        AND organizationMembership.role = 'admin'
                    )
                ) as has_permission
                """;
        // @formatter:on

        return this.jdbcClient.sql(sql)
                .param("projectId", projectId)
                .param("accountId", accountId)
                .param("permission", permission)
                .query(Boolean.class)
                .single();
    }
}
