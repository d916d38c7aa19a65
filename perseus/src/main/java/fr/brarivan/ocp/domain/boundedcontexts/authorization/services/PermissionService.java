/*
 * Answers, from direct SQL over the ownership, membership and access rule tables, which project
 * roles an account holds on a project. findProjectUserAccessLevels first asks whether the account
 * owns the project or is an admin member of the organization owning it. If not, it calls
 * findRoleOnProject for the role names granted to the account's teams. It then expands the highest
 * known role into that role and every lower level.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.ProjectRole;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IPermissionService;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;

/**
 * The access levels (READ, WRITE, ADMIN: the project roles) an account has on a project: all of them for the owner of
 * the project and for the administrators of the organization owning it, otherwise those the account's teams were
 * granted, each level bringing the ones below it.
 */
@Service
public class PermissionService implements IPermissionService {

    /**
     * Order matters: a role's index in this list is its rank, so READ is 0, WRITE is 1 and ADMIN
     * is 2.
     */
    private static final List<String> LEVELS = List.of(ProjectRole.READ, ProjectRole.WRITE, ProjectRole.ADMIN);

    private final JdbcClient jdbcClient;

    public PermissionService(JdbcClient jdbcClient) {
        this.jdbcClient = Objects.requireNonNull(jdbcClient);
    }

    @Override
    public Set<String> findProjectUserAccessLevels(String projectId, UUID userId) {
        Set<String> accessLevels = new LinkedHashSet<>();
        // The two EXISTS tests combined yield one boolean row, so single() always has exactly one
        // result to return.
        boolean owner = this.jdbcClient.sql("""
                SELECT EXISTS(
                    SELECT 1 FROM project_ownership
                    WHERE project_ownership.project_id = :projectId AND project_ownership.owner_id = :accountId
                ) OR EXISTS(
                    SELECT 1 FROM organization_project_ownership
                    JOIN organization_membership ON organization_membership.organization_id = organization_project_ownership.owner_id
                    WHERE organization_project_ownership.project_id = :projectId
                    AND organization_membership.member_id = :accountId
                    AND organization_membership.role = 'admin'
                )
                """)
                .param("projectId", projectId)
                .param("accountId", userId)
                .query(Boolean.class)
                .single();
        if (owner) {
            accessLevels.addAll(LEVELS);
        } else {
            // Names not in LEVELS map to index -1, and having no roles gives -1 from orElse.
            // Example: roles {WRITE, READ} give max 1, so subList(0, 2) adds READ and WRITE; no
            // roles gives subList(0, 0), an empty set.
            int highest = this.findRoleOnProject(projectId, userId).stream().mapToInt(LEVELS::indexOf).max().orElse(-1);
            accessLevels.addAll(LEVELS.subList(0, highest + 1));
        }
        return accessLevels;
    }

    @Override
    public Set<String> findRoleOnProject(String projectId, UUID userId) {
        // DISTINCT removes duplicates when several of the account's teams hold the same role on
        // the project; the LinkedHashSet keeps the query's order.
        return new LinkedHashSet<>(this.jdbcClient.sql("""
                SELECT DISTINCT project_role.name
                FROM project_access_rule
                JOIN membership ON membership.team_id = project_access_rule.team_id
                JOIN project_role ON project_role.id = project_access_rule.project_role_id
                WHERE project_access_rule.project_id = :projectId
                AND membership.member_id = :accountId
                """)
                .param("projectId", projectId)
                .param("accountId", userId)
                .query(String.class)
                .list());
    }
}
