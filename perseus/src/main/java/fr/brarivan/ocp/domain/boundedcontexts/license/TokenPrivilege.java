/*
 * Entity mapped to the token_privilege table that points at a privilege by its String key, with a
 * random UUID id and audit stamps. Instances come only from the builder. The builder requires a
 * privilege, stamps creation and modification with one clock read and AccountIdProvider, and flags
 * the object as new so that Spring Data issues an insert on first save.
 */
package fr.brarivan.ocp.domain.boundedcontexts.license;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.AccountIdProvider;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.domain.Persistable;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.data.relational.core.mapping.Column;
import org.springframework.data.relational.core.mapping.Table;

@Table("token_privilege")
public class TokenPrivilege implements Persistable<UUID> {
	@Id
	private UUID id;

	@Column("privilege_id")
	private AggregateReference<Privilege, String> privilege;

	private Instant createdOn;

	private AggregateReference<Account, UUID> createdBy;

	private Instant lastModifiedOn;

	private AggregateReference<Account, UUID> lastModifiedBy;

	/**
	 * This is not persisted, so rows read back from the database report false from isNew() and are
	 * saved as updates.
	 */
	@Transient
	private boolean isNew;

	@Override
	public UUID getId() {
		return this.id;
	}

	public AggregateReference<Privilege, String> getPrivilege() {
		return this.privilege;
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

	public static Builder newTokenPrivilege() {
		return new Builder();
	}

	public static final class Builder {
		private AggregateReference<Privilege, String> privilege;

		private Builder() {
		}

		public Builder privilege(AggregateReference<Privilege, String> privilege) {
			// Rejects null immediately with a NullPointerException, so the error surfaces at the
			// call that passed it.
			this.privilege = Objects.requireNonNull(privilege);
			return this;
		}

		public TokenPrivilege build() {
			final var tokenPrivilege = new TokenPrivilege();
			tokenPrivilege.isNew = true;
			tokenPrivilege.id = UUID.randomUUID();
			// Repeated in build() because the privilege() setter may never have been called.
			tokenPrivilege.privilege = Objects.requireNonNull(this.privilege);
			// Reading the clock once makes createdOn and lastModifiedOn identical on a new object.
			final var now = Instant.now();
			tokenPrivilege.createdOn = now;
			tokenPrivilege.createdBy = AccountIdProvider.getCurrentAccount();
			tokenPrivilege.lastModifiedOn = now;
			tokenPrivilege.lastModifiedBy = AccountIdProvider.getCurrentAccount();
			return tokenPrivilege;
		}
	}
}
