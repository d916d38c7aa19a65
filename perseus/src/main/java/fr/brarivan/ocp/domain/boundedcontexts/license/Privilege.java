/*
 * Models a privilege as a Spring Data JDBC aggregate in the privilege table, keyed by a
 * caller-chosen String id instead of a generated UUID. The nested Builder takes the id up front
 * and requires a name and description. It stamps the creation and modification audit fields with
 * one current instant and the current account. It also marks the entity new so its first save
 * inserts, and registers a PrivilegeCreatedEvent. Nothing can change the entity after build.
 */
package fr.brarivan.ocp.domain.boundedcontexts.license;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.AccountIdProvider;
import fr.brarivan.ocp.domain.boundedcontexts.license.events.PrivilegeCreatedEvent;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.AbstractValidatingAggregateRoot;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.domain.Persistable;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.data.relational.core.mapping.Table;

@Table(name = "privilege")
public class Privilege extends AbstractValidatingAggregateRoot<Privilege> implements Persistable<String> {

	/**
	 * The id is assigned by the caller, so Spring Data cannot infer newness from a null id; this
	 * transient flag tells it instead. Only build sets it to true.
	 */
	@Transient
	private boolean isNew;

	@Id
	private String id;
	
	private String name;
	private String description;
	private Instant createdOn;
	private AggregateReference<Account, UUID> createdBy;
	private Instant lastModifiedOn;
	private AggregateReference<Account, UUID> lastModifiedBy;

	@Override
	public String getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}

	public String getDescription() {
		return this.description;
	}

	public Instant getCreatedOn() {
		return this.createdOn;
	}
	
	public AggregateReference<Account, UUID> getCreatedBy() {
		return this.createdBy;
	}
	
	public Instant getLastModifiedOn() {
		return this.lastModifiedOn;
	}
	
	public AggregateReference<Account, UUID> getLastModifiedBy() {
		return this.lastModifiedBy;
	}

	@Override
	public boolean isNew() {
		return this.isNew;
	}

	public static Builder newPrivilege(String id) {
		return new Builder(id);
	}

	public static final class Builder {

		private String id;
		private String name;
		private String description;

		private Builder(String id) {
			this.id = Objects.requireNonNull(id);
		}

		public Builder name(String name) {
			this.name = Objects.requireNonNull(name);
			return this;
		}
		
		public Builder description(String description) {
			this.description = Objects.requireNonNull(description);
			return this;
		}

		/**
		 * Rechecks all three values, so a name or description that was never set surfaces here as
		 * a NullPointerException. The event id is a fresh random UUID, separate from the privilege
		 * id.
		 */
		public Privilege build(ICause cause) {
			final Privilege privilege = new Privilege();

			privilege.isNew = true;
			privilege.id = Objects.requireNonNull(this.id);
			privilege.name = Objects.requireNonNull(this.name);
			privilege.description = Objects.requireNonNull(this.description);
			Instant now = Instant.now();
			privilege.createdOn = now;
			privilege.createdBy = AccountIdProvider.getCurrentAccount();
			privilege.lastModifiedOn = now;
			privilege.lastModifiedBy = AccountIdProvider.getCurrentAccount();

			privilege.registerEvent(new PrivilegeCreatedEvent(UUID.randomUUID(), now, cause, privilege));
			
			return privilege;
		}
	}
}
