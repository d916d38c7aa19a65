/*
 * Maps a row of the permission table, which pairs a resource type with an action and optionally
 * narrows them to a single resource id. The strings usually come from Permissions, for example
 * resourceType "Project" with action "update_visibility". Role holds these as its child
 * collection. The Builder requires resourceType and action, and it rejects null in every setter.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization;

import java.util.Objects;
import java.util.UUID;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * Server permissions
 */
@Table("permission")
public class Permission {

    @Id
    private UUID id;

    private String resourceType;

    private String action;

    /**
     * Null when the builder's resourceId(...) was never called, because build() copies it without
     * a check.
     */
    private String resourceId;

    public static Builder newPermission() {
        return new Builder();
    }

    public UUID getId() {
        return id;
    }

    public String getResourceType() {
        return resourceType;
    }

    public String getAction() {
        return action;
    }

    public String getResourceId() {
        return resourceId;
    }

    public static final class Builder {
        private String resourceType;

        private String action;

        private String resourceId;

        private Builder() {
        }

        public Builder resourceType(String resourceType) {
            this.resourceType = Objects.requireNonNull(resourceType);
            return this;
        }

        public Builder action(String action) {
            this.action = Objects.requireNonNull(action);
            return this;
        }

        public Builder resourceId(String resourceId) {
            this.resourceId = Objects.requireNonNull(resourceId);
            return this;
        }

        /**
         * build() throws NullPointerException when resourceType or action was not set, but it
         * accepts a missing resourceId. The id is always a new random UUID.
         */
        public Permission build() {
            var permission = new Permission();
            permission.id = UUID.randomUUID();
            permission.resourceType = Objects.requireNonNull(this.resourceType);
            permission.action = Objects.requireNonNull(this.action);
            permission.resourceId = this.resourceId;
            return permission;
        }
    }
}
