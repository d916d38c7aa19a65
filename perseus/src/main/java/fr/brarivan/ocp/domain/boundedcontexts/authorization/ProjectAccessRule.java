/*
 * Maps a row of project_access_rule, which grants a ProjectRole on one project. It holds the
 * project by its String id and the role by its UUID, both as references rather than loaded
 * objects, and records when and by whom the rule was created. The Builder comes from
 * newProjectAccessRule() and requires both references. build() then adds a random id, the current
 * instant and the current account from AccountIdProvider.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.AccountIdProvider;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.springframework.data.annotation.Id;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.data.relational.core.mapping.Column;
import org.springframework.data.relational.core.mapping.Table;

@Table("project_access_rule")
public class ProjectAccessRule {

    @Id
    private UUID id;

    /**
     * The key type is String, matching the id type of Project, so it cannot share code with the
     * UUID-based account references.
     */
    @Column("project_id")
    private AggregateReference<Project, String> project;

    /**
     * Points at a ProjectRole row through project_role_id. The role itself is loaded separately
     * when needed.
     */
    @Column("project_role_id")
    private AggregateReference<ProjectRole, UUID> projectRole;

    private Instant createdOn;

    /**
     * Set once in build() from AccountIdProvider.getCurrentAccount(). No method changes it later.
     */
    private AggregateReference<Account, UUID> createdBy;

    public UUID getId() {
        return id;
    }

    public AggregateReference<Project, String> getProject() {
        return project;
    }

    public AggregateReference<ProjectRole, UUID> getProjectRole() {
        return projectRole;
    }

    public Instant getCreatedOn() {
        return createdOn;
    }

    public AggregateReference<Account, UUID> getCreatedBy() {
        return createdBy;
    }

    public static Builder newProjectAccessRule() {
        return new Builder();
    }

    public static final class Builder {
        private AggregateReference<Project, String> project;

        private AggregateReference<ProjectRole, UUID> projectRole;

        private Builder() {
        }

        public Builder project(AggregateReference<Project, String> project) {
            this.project = Objects.requireNonNull(project);
            return this;
        }

        public Builder projectRole(AggregateReference<ProjectRole, UUID> projectRole) {
            this.projectRole = Objects.requireNonNull(projectRole);
            return this;
        }

        /**
         * Throws NullPointerException if project(...) or projectRole(...) was skipped. Each rule
         * gets its own random id, so calling build() twice with the same project and role yields
         * two separate rules.
         */
        public ProjectAccessRule build() {
            var projectAccessRule = new ProjectAccessRule();
            projectAccessRule.id = UUID.randomUUID();
            projectAccessRule.project = Objects.requireNonNull(this.project);
            projectAccessRule.projectRole = Objects.requireNonNull(this.projectRole);
            projectAccessRule.createdOn = Instant.now();
            projectAccessRule.createdBy = AccountIdProvider.getCurrentAccount();
            return projectAccessRule;
        }
    }

}
