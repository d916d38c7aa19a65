/*
 * Models an account aggregate stored in the account table. It holds a name, a username, an enabled
 * flag, an optional role reference, and two child collections: OAuth2 metadata and password
 * credentials. It also keeps audit fields. New instances come only from the Builder reached
 * through newAccount(), which assigns the id, marks the instance as new and registers an
 * AccountCreatedEvent. Every mutator that takes effect moves lastModifiedOn and registers a
 * matching account event carrying the caller's cause and this account.
 */
package fr.brarivan.ocp.domain.boundedcontexts.account;

import fr.brarivan.ocp.domain.boundedcontexts.account.events.AccountCreatedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.account.events.AccountDisabledEvent;
import fr.brarivan.ocp.domain.boundedcontexts.account.events.AccountEnabledEvent;
import fr.brarivan.ocp.domain.boundedcontexts.account.events.AccountOAuth2MetadataUpdatedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.account.events.AccountResetPasswordEvent;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Role;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.AbstractValidatingAggregateRoot;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.domain.Persistable;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.data.relational.core.mapping.Column;
import org.springframework.data.relational.core.mapping.MappedCollection;
import org.springframework.data.relational.core.mapping.Table;

/**
 * Represent an account.
 *
 */
@Table("account")
public class Account extends AbstractValidatingAggregateRoot<Account> implements Persistable<UUID> {

	public static final String ADMIN_USERNAME = "admin";

	public static final String SYSTEM_USERNAME = "system";

	/**
	 * Not persisted, and only build sets it to true. Any instance Spring Data loads from storage
	 * therefore reports false through isNew(), so saving it updates the row instead of inserting
	 * one.
	 */
	@Transient
	private boolean isNew;

	@Id
	private UUID id;

	private String name;

	private String username;

	private boolean enabled;

	@Column("role_id")
	private AggregateReference<Role, UUID> role;

	@MappedCollection(idColumn = "account_id")
	private Set<OAuth2Metadata> oAuth2Metadata = new LinkedHashSet<>();

	@MappedCollection(idColumn = "account_id")
	private Set<PasswordCredentials> passwordCredentials = new LinkedHashSet<>();

	private Instant createdOn;

	private Instant lastModifiedOn;

	/**
	 * Reference to the account behind the last change. It is null when the change ran without an
	 * authenticated IOCPUser principal, and refers to the account itself right after build.
	 */
	private AggregateReference<Account, UUID> lastModifiedBy;

	@Override
	public UUID getId() {
		return this.id;
	}

	public String getUsername() {
		return this.username;
	}

	public String getName() {
		return this.name;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	/**
	 * Does nothing, and registers no event, when the flag already equals enablement. Otherwise it
	 * flips the flag, stamps both audit fields and registers AccountEnabledEvent for true or
	 * AccountDisabledEvent for false. The event reuses lastModifiedOn as its time.
	 */
	public void updateEnablement(ICause cause, boolean enablement) {
		if (this.enabled != enablement) {
			this.enabled = enablement;

			this.lastModifiedOn = Instant.now();
			this.lastModifiedBy = AccountIdProvider.getCurrentAccount();
			if (enablement) {
				this.registerEvent(
						new AccountEnabledEvent(UUID.randomUUID(), this.lastModifiedOn, cause, this)
				);
			} else {
				this.registerEvent(
						new AccountDisabledEvent(UUID.randomUUID(), this.lastModifiedOn, cause, this)
				);
			}
		}
	}

	/**
	 * Used to update the password credentials of an account.
	 *
	 * @param cause
	 *            The cause
	 * @param credentials
	 *            The new password credentials
	 */
	public void updatePasswordCredentials(ICause cause, Set<PasswordCredentials> credentials) {
		// Replaces the whole set instead of merging. Set.copyOf makes an unmodifiable copy, so
		// later edits to the caller's set never reach the account. It throws NullPointerException
		// on a null set or null element.
		this.passwordCredentials = Set.copyOf(credentials);

		this.lastModifiedOn = Instant.now();
		this.lastModifiedBy = AccountIdProvider.getCurrentAccount();
		this.registerEvent(new AccountResetPasswordEvent(UUID.randomUUID(), this.lastModifiedOn, cause, this));
	}

	public AggregateReference<Role, UUID> getRole() {
		return this.role;
	}

	/**
	 * Read-only view, so new entries have to go through addOAuth2Metadata, which also moves the
	 * timestamp and registers the event.
	 */
	public Set<OAuth2Metadata> getOAuth2Metadata() {
		return Collections.unmodifiableSet(this.oAuth2Metadata);
	}

	public Set<PasswordCredentials> getPasswordCredentials() {
		return Collections.unmodifiableSet(this.passwordCredentials);
	}

	public Instant getCreatedOn() {
		return this.createdOn;
	}

	public Instant getLastModifiedOn() {
		return this.lastModifiedOn;
	}

	public AggregateReference<Account, UUID> getLastModifiedBy() {
		return this.lastModifiedBy;
	}

	/**
	 * Adds to the mutable set that build creates. OAuth2Metadata keeps identity equality, so
	 * adding the same instance twice leaves the set unchanged but still moves lastModifiedOn and
	 * registers another event.
	 */
	public void addOAuth2Metadata(ICause cause, OAuth2Metadata oAuth2MetadataEntry) {
		this.oAuth2Metadata.add(oAuth2MetadataEntry);
		Instant now = Instant.now();
		this.lastModifiedOn = now;
		this.registerEvent(new AccountOAuth2MetadataUpdatedEvent(UUID.randomUUID(), now, cause, this));
	}

	@Override
	public boolean isNew() {
		return this.isNew;
	}

	public static Builder newAccount() {
		return new Builder();
	}

	/**
	 * Collects values for a new account. Username, name, oAuth2Metadata and passwordCredentials
	 * must each be set before build, while role may stay null.
	 */
	public static final class Builder {

		private String username;

		private String name;

		private AggregateReference<Role, UUID> role;

		private Set<OAuth2Metadata> oAuth2Metadata;

		private Set<PasswordCredentials> passwordCredentials;

		private Builder() {
			// Prevent instantiation
		}

		public Builder username(String username) {
			this.username = Objects.requireNonNull(username);
			return this;
		}

		public Builder name(String name) {
			this.name = Objects.requireNonNull(name);
			return this;
		}

		public Builder role(AggregateReference<Role, UUID> role) {
			this.role = role;
			return this;
		}

		public Builder oAuth2Metadata(Set<OAuth2Metadata> oAuth2Metadata) {
			this.oAuth2Metadata = Set.copyOf(oAuth2Metadata);
			return this;
		}

		public Builder passwordCredentials(Set<PasswordCredentials> passwordCredentials) {
			this.passwordCredentials = Set.copyOf(passwordCredentials);
			return this;
		}

		/**
		 * Throws NullPointerException if any required builder value was never set. The account
		 * starts enabled, and createdOn and lastModifiedOn share one Instant.
		 */
		public Account build(ICause cause) {
			// @formatter:off
			fr.brarivan.ocp.domain.boundedcontexts.account.Account account = new fr.brarivan.ocp.domain.boundedcontexts.account.Account();
			account.isNew = true;
			account.id = UUID.randomUUID();
			account.username = Objects.requireNonNull(this.username);
			account.name = Objects.requireNonNull(this.name);
			account.enabled = true;
			account.role = this.role;
			// Kept mutable so that addOAuth2Metadata can add entries later
			account.oAuth2Metadata = new LinkedHashSet<>(Objects.requireNonNull(this.oAuth2Metadata));
			// Stored as the builder's unmodifiable copy, unlike the OAuth2 set just above.
			account.passwordCredentials = Objects.requireNonNull(this.passwordCredentials);
			Instant now = Instant.now();
			account.createdOn = now;
			account.lastModifiedOn = now;
			// With no earlier modifier, the new account is recorded as its own last modifier.
			account.lastModifiedBy = AggregateReference.to(account.id);

			account.registerEvent(
					new AccountCreatedEvent(UUID.randomUUID(), now, cause, account)
			);
			return account;
			// @formatter:on
		}
	}
}
