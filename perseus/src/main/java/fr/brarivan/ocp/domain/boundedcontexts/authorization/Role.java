/*
 * Maps the role table to a role aggregate with a name and an ordered list of Permission children.
 * Like ProjectRole it registers events and reports newness through the transient isNew flag for
 * Spring Data's insert-or-update choice. build(cause) stamps createdOn and lastModifiedOn with one
 * instant and registers a RoleCreatedEvent. updatePermissions replaces the list, moves
 * lastModifiedOn forward and registers a RolePermissionUpdatedEvent with that same instant.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.events.RoleCreatedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.events.RolePermissionUpdatedEvent;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.AbstractValidatingAggregateRoot;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.domain.Persistable;
import org.springframework.data.relational.core.mapping.MappedCollection;
import org.springframework.data.relational.core.mapping.Table;

/**
 * Role aggregate holding a named list of permissions.
 */
@Table("role")
public class Role extends AbstractValidatingAggregateRoot<ProjectRole> implements Persistable<UUID> {

    public static final String SERVER_ADMIN = "Server Admin";

    public static final String ADMINISTRATOR = "Administrator";

    public static final String CONTRIBUTOR = "Contributor";

    public static final String VIEWER = "Viewer";

    /**
     * Not persisted. It is true only on a Role produced by build(cause), which makes the first
     * save an insert even though the id is already set.
     */
    @Transient
    private boolean isNew;

    @Id
    private UUID id;

    private String name;

    private Instant createdOn;

    private Instant lastModifiedOn;

    /**
     * Permission rows are tied back through role_id, and the index column preserves list order.
     */
    @MappedCollection(idColumn = "role_id", keyColumn = "index")
    private List<Permission> permissions = new ArrayList<>();

    @Override
    public UUID getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Returns the stored list itself. After build(cause) that is the list handed to the builder,
     * and after updatePermissions it is an unmodifiable copy.
     */
    public List<Permission> getPermissions() {
        return this.permissions;
    }

    /**
     * List.copyOf rejects a null list or null elements before any field changes. The timestamp is
     * read once and reused for the event, so the event time equals lastModifiedOn.
     */
    public void updatePermissions(ICause cause, List<Permission> newPermissions) {
        this.permissions = List.copyOf(newPermissions);
        this.lastModifiedOn = Instant.now();
        this.registerEvent(new RolePermissionUpdatedEvent(UUID.randomUUID(), this.lastModifiedOn, cause, this));
    }

    public Instant getCreatedOn() {
        return this.createdOn;
    }

    public Instant getLastModifiedOn() {
        return this.lastModifiedOn;
    }

    @Override
    public boolean isNew() {
        return this.isNew;
    }

    public static Builder newRole() {
        return new Builder();
    }

    public static final class Builder {
        private String name;

        private List<Permission> permissions;

        public Builder name(String name) {
            this.name = Objects.requireNonNull(name);
            return this;
        }

        public Builder permissions(List<Permission> permissions) {
            this.permissions = Objects.requireNonNull(permissions);
            return this;
        }

        /**
         * Throws NullPointerException when name or permissions is unset. createdOn and
         * lastModifiedOn share one Instant, so a role that was never updated has equal timestamps.
         */
        public Role build(ICause cause) {
            var role = new Role();
            role.isNew = true;
            role.id = UUID.randomUUID();
            role.name = Objects.requireNonNull(this.name);
            role.permissions = Objects.requireNonNull(this.permissions);
            var now = Instant.now();
            role.createdOn = now;
            role.lastModifiedOn = now;
            role.registerEvent(new RoleCreatedEvent(UUID.randomUUID(), role.createdOn, cause, role));
            return role;
        }
    }

}
