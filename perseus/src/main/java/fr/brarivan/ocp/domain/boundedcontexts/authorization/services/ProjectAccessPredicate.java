/*
 * Decides whether an account may access a project with one SQL query. The query ORs four EXISTS
 * checks and maps the result to a single boolean.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IProjectAccessPredicate;

import java.util.Objects;
import java.util.UUID;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;

@Service
public class ProjectAccessPredicate implements IProjectAccessPredicate {

  private final JdbcClient jdbcClient;

  public ProjectAccessPredicate(JdbcClient jdbcClient) {
    this.jdbcClient = Objects.requireNonNull(jdbcClient);
  }

  @Override
  public boolean hasAccess(UUID accountId, String projectId) {
    // The four cases are independent, and any one of them grants access. They are: a visibility
    // row marks the project as not private, the account owns it directly, the account belongs to a
    // team with an access rule on it, or the account has the 'admin' role in an organization that
    // owns it. A project without a visibility row can only pass through the other three cases.
    String sql = """
        SELECT (
            -- Case 1: The project is public

            EXISTS (
                SELECT 1
                FROM project_visibility AS projectVisibility
                WHERE projectVisibility.project_id = :projectId
                AND projectVisibility.is_private = false
            )

            OR

            -- Case 2: The account is the owner of the project

            EXISTS(
                SELECT 1
                FROM project_ownership AS projectOwnership
                WHERE projectOwnership.project_id = :projectId
                AND projectOwnership.owner_id = :accountId
            )

            OR

            -- Case 3: The account is in a team with access to the project

            EXISTS(
                SELECT 1
                FROM team
                INNER JOIN membership ON team.id = membership.team_id
                INNER JOIN project_access_rule AS projectAccessRule ON team.id = projectAccessRule.team_id
                WHERE projectAccessRule.project_id = :projectId
                AND membership.member_id = :accountId
            )

            OR

            -- Case 4: The account is an admin of the organization owning the project

            EXISTS(
                SELECT 1
                FROM organization
                INNER JOIN organization_membership AS organizationMembership ON organizationMembership.organization_id = organization.id
                INNER JOIN organization_project_ownership AS organizationProjectOwnership ON organizationProjectOwnership.owner_id = organization_id
                WHERE organizationProjectOwnership.project_id = :projectId
                AND organizationMembership.member_id = :accountId
                AND organizationMembership.role = 'admin'
            )
        ) as can_access
        """;
    // Named parameters bind the project id as a string and the account as a UUID. single() expects
    // exactly one row, which the outer SELECT provides, and its Boolean is unboxed to the boolean
    // result.
    return this.jdbcClient.sql(sql)
        .param("projectId", projectId)
        .param("accountId", accountId)
        .query(Boolean.class)
        .single();
  }
}
