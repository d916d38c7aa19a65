/*
 * Entity mapped to the token_assignment table that links an account, with a random UUID id and
 * creation and modification stamps. Instances come only from the builder. The builder requires an
 * account, fills the audit fields from the clock and AccountIdProvider, and marks the object new
 * so that Spring Data inserts it rather than updating it on first save.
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

@Table("token_assignment")
public class TokenAssignment implements Persistable<UUID> {
	@Id
	private UUID id;

	@Column("account_id")
	private AggregateReference<Account, UUID> account;

	private Instant createdOn;

	private AggregateReference<Account, UUID> createdBy;

	private Instant lastModifiedOn;

	private AggregateReference<Account, UUID> lastModifiedBy;

	/**
	 * This is not a column, so rows loaded by Spring Data keep the default false and later saves
	 * of them become updates.
	 */
	@Transient
	private boolean isNew;

	@Override
	public UUID getId() {
		return this.id;
	}

	public AggregateReference<Account, UUID> getAccount() {
		return this.account;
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

	public static Builder newTokenAssignment() {
		return new Builder();
	}

	public static final class Builder {
		private AggregateReference<Account, UUID> account;

		private Builder() {
		}

		public Builder account(AggregateReference<Account, UUID> account) {
			// Fails fast with a NullPointerException here, so a null account is reported where it
			// is passed in.
			this.account = Objects.requireNonNull(account);
			return this;
		}

		public TokenAssignment build() {
			final var tokenAssignment = new TokenAssignment();
			tokenAssignment.isNew = true;
			tokenAssignment.id = UUID.randomUUID();
			// Checked again because build() can run without account() ever having been called.
			tokenAssignment.account = Objects.requireNonNull(this.account);
			// A single clock read is shared by both stamps, so a fresh row has createdOn equal to
			// lastModifiedOn.
			final var now = Instant.now();
			tokenAssignment.createdOn = now;
			tokenAssignment.createdBy = AccountIdProvider.getCurrentAccount();
			tokenAssignment.lastModifiedOn = now;
			tokenAssignment.lastModifiedBy = AccountIdProvider.getCurrentAccount();
			return tokenAssignment;
		}
	}
}
