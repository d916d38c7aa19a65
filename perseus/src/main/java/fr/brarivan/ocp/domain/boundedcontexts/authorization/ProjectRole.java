/*
 * Aggregate root for a named project role and its ordered list of ProjectPermission child rows. It
 * extends AbstractValidatingAggregateRoot to register events and implements Persistable, so the
 * transient isNew flag decides between insert and update. Roles come from newProjectRole(), whose
 * build(cause) sets isNew, a random id and createdOn, and registers a ProjectRoleCreatedEvent.
 * updateProjectPermissions later replaces the whole list and registers a
 * ProjectPermissionUpdatedEvent.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.events.ProjectPermissionUpdatedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.events.ProjectRoleCreatedEvent;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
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

@Table("project_role")
public class ProjectRole extends AbstractValidatingAggregateRoot<ProjectRole> implements Persistable<UUID> {

	public static final String READ = "READ";

	public static final String WRITE = "WRITE";

	public static final String ADMIN = "ADMIN";

	/**
	 * Spring Data calls isNew() to choose between insert and update. The id is assigned before
	 * saving, so the id alone cannot tell that the row is new. build() sets this to true, while
	 * instances loaded from the database keep the default false.
	 */
	@Transient
	private boolean isNew;

	@Id
	private UUID id;

	private String name;

	/**
	 * Child rows are linked by project_role_id, and the index column keeps their list order when
	 * they are reloaded.
	 */
	@MappedCollection(idColumn = "project_role_id", keyColumn = "index")
	private List<ProjectPermission> projectPermissions = new ArrayList<>();

	private Instant createdOn;

	@Override
	public UUID getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * Callers get a read-only view, so changes must go through updateProjectPermissions to
	 * register the event.
	 */
	public List<ProjectPermission> getProjectPermissions() {
		return Collections.unmodifiableList(this.projectPermissions);
	}

	/**
	 * List.copyOf throws NullPointerException on a null list or a null element. It stores an
	 * unmodifiable copy, so later changes to the caller's list are not seen.
	 */
	public void updateProjectPermissions(ICause cause, List<ProjectPermission> newProjectPermissions) {
		this.projectPermissions = List.copyOf(newProjectPermissions);
		this.registerEvent(new ProjectPermissionUpdatedEvent(UUID.randomUUID(), Instant.now(), cause, this));
	}

	public Instant getCreatedOn() {
		return this.createdOn;
	}

	@Override
	public boolean isNew() {
		return this.isNew;
	}

	public static Builder newProjectRole() {
		return new Builder();
	}

	public static final class Builder {
		private String name;
		private List<ProjectPermission> projectPermissions;

		private Builder() {
			// Hide the default constructor
		}

		public Builder name(String name) {
			this.name = Objects.requireNonNull(name);
			return this;
		}

		public Builder projectPermissions(List<ProjectPermission> projectPermissions) {
			this.projectPermissions = Objects.requireNonNull(projectPermissions);
			return this;
		}

		/**
		 * Throws NullPointerException if name or projectPermissions was never set. The given list
		 * is stored as passed, without a copy, until updateProjectPermissions replaces it. The
		 * created event carries the same instant as createdOn.
		 */
		public ProjectRole build(ICause cause) {
			var projectRole = new ProjectRole();
			projectRole.isNew = true;
			projectRole.id = UUID.randomUUID();
			projectRole.name = Objects.requireNonNull(this.name);
			projectRole.projectPermissions = Objects.requireNonNull(this.projectPermissions);
			var now = Instant.now();
			projectRole.createdOn = now;
			projectRole.registerEvent(new ProjectRoleCreatedEvent(UUID.randomUUID(), projectRole.createdOn, cause, projectRole));
			return projectRole;
		}
	}

}
