/*
 * Models a token issued under a license as a Spring Data JDBC aggregate in the token table. A
 * token may be tied to a role and has a total count, a validity window, audit fields, and child
 * sets of privileges and assignments keyed by token_id. assignTo and revokeFrom do nothing when
 * the account is already in the requested state. Otherwise they change the assignments, update the
 * modification audit fields and register an event. The nested Builder takes the id up front and
 * registers a TokenCreatedEvent on build.
 */
package fr.brarivan.ocp.domain.boundedcontexts.license;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.AccountIdProvider;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Role;
import fr.brarivan.ocp.domain.boundedcontexts.license.events.TokenAssignedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.license.events.TokenCreatedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.license.events.TokenRevokedEvent;

import java.time.Instant;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.AbstractValidatingAggregateRoot;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.domain.Persistable;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.data.relational.core.mapping.Column;
import org.springframework.data.relational.core.mapping.MappedCollection;
import org.springframework.data.relational.core.mapping.Table;

@Table("token")
public class Token extends AbstractValidatingAggregateRoot<Token> implements Persistable<UUID> {

	/**
	 * The UUID id is supplied by the caller, so Spring Data relies on this transient flag to
	 * choose insert. Only build sets it to true.
	 */
	@Transient
	private boolean isNew;

	@Id
	private UUID id;
	
	/**
	 * Stores only the license's UUID in the license_id column, not the License aggregate.
	 */
	@Column("license_id")
	private AggregateReference<License, UUID> license;

	/**
	 * Stored in role_id. Unlike license, build does not null-check it, so it may be null.
	 */
	@Column("role_id")
	private AggregateReference<Role, UUID> role;

	private String title;
	private String description;

	/**
	 * Copied unchanged from the builder, which leaves it at 0 when never set.
	 */
	private int totalTokenCount;

	/**
	 * Child rows point back through token_id. Spring Data JDBC rewrites referenced collections
	 * when the aggregate is saved.
	 */
	@MappedCollection(idColumn = "token_id")
	private Set<TokenPrivilege> privileges = new LinkedHashSet<>();
	
	/**
	 * assignTo adds to this set in place, while revokeFrom replaces it with a new set.
	 */
	@MappedCollection(idColumn = "token_id")
	private Set<TokenAssignment> assignments = new LinkedHashSet<>();

	private Instant startDate;
	private Instant endDate;
	private Instant createdOn;
	private AggregateReference<Account, UUID> createdBy;
	private Instant lastModifiedOn;
	private AggregateReference<Account, UUID> lastModifiedBy;

	@Override
	public UUID getId() {
		return this.id;
	}

	public AggregateReference<License, UUID> getLicense() {
		return this.license;
	}
	
	public AggregateReference<Role, UUID> getRole() {
		return this.role;
	}

	public String getTitle() {
		return this.title;
	}
	
	public String getDescription() {
		return description;
	}
	
	public int getTotalTokenCount() {
		return this.totalTokenCount;
	}
	
	/**
	 * Returns the live set, so changes made through it bypass the audit fields and raise no event.
	 */
	public Set<TokenPrivilege> getPrivileges() {
		return this.privileges;
	}
	
	public Set<TokenAssignment> getAssignments() {
		return this.assignments;
	}

	/**
	 * Matches on account ids rather than reference objects, and account.getId() is evaluated to
	 * bind the equals reference, so a null account or id throws at once. For example, with
	 * assignments for A and B, assignTo(A) finds a match and returns without changing anything.
	 * assignTo(C) adds a new assignment for C, stamps the modification time and account, and
	 * registers a TokenAssignedEvent carrying that assignment.
	 */
	public void assignTo(ICause cause, AggregateReference<Account, UUID> account) {
		boolean isAssigned = this.assignments.stream()
				.map(TokenAssignment::getAccount)
				.map(AggregateReference::getId)
				.anyMatch(account.getId()::equals);
		if (!isAssigned) {
			TokenAssignment tokenAssignment = TokenAssignment.newTokenAssignment()
					.account(account)
					.build();
			this.assignments.add(tokenAssignment);
			Instant now = Instant.now();
			this.lastModifiedOn = now;
			this.lastModifiedBy = AccountIdProvider.getCurrentAccount();
			this.registerEvent(new TokenAssignedEvent(UUID.randomUUID(), now, cause, this, tokenAssignment));
		}
	}

	/**
	 * Uses the same id match as assignTo and does nothing when the account has no assignment.
	 * Otherwise it keeps every assignment whose account id differs, collecting them into a fresh
	 * set with Collectors.toSet(), which does not guarantee the previous insertion order. It then
	 * stamps the audit fields and registers a TokenRevokedEvent, which, unlike the assigned event,
	 * carries no assignment.
	 */
	public void revokeFrom(ICause cause, AggregateReference<Account, UUID> account) {
		boolean isAssigned = this.assignments.stream()
				.map(TokenAssignment::getAccount)
				.map(AggregateReference::getId)
				.anyMatch(account.getId()::equals);
		if (isAssigned) {
			Set<TokenAssignment> newAssignments = this.assignments.stream()
					.filter(tokenAssignment -> !tokenAssignment.getAccount().getId().equals(account.getId()))
					.collect(Collectors.toSet());
			this.assignments = newAssignments;

			Instant now = Instant.now();
			this.lastModifiedOn = now;
			this.lastModifiedBy = AccountIdProvider.getCurrentAccount();
			this.registerEvent(new TokenRevokedEvent(UUID.randomUUID(), now, cause, this));
		}
	}
	
	public Instant getStartDate() {
		return this.startDate;
	}
	
	public Instant getEndDate() {
		return this.endDate;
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

	public static Builder newToken(UUID id) {
		return new Builder(id);
	}

	public static final class Builder {

		private UUID id;
		private AggregateReference<License, UUID> license;
		private AggregateReference<Role, UUID> role;
		private String title;
		private String description;
		private int totalTokenCount;
		private Set<TokenPrivilege> privileges;
		private Set<TokenAssignment> assignments;
		private Instant startDate;
		private Instant endDate;

		/**
		 * Both collections default to empty LinkedHashSets, so build succeeds when privileges or
		 * assignments are never set.
		 */
		private Builder(UUID id) {
			this.privileges = new LinkedHashSet<>();
			this.assignments = new LinkedHashSet<>();
			this.id = Objects.requireNonNull(id);
		}

		public Builder license(AggregateReference<License, UUID> license) {
			this.license = Objects.requireNonNull(license);
			return this;
		}
		public Builder role(AggregateReference<Role, UUID> role) {
			this.role = Objects.requireNonNull(role);
			return this;
		}

		public Builder title(String title) {
			this.title = Objects.requireNonNull(title);
			return this;
		}
		
		public Builder description(String description) {
			this.description = Objects.requireNonNull(description);
			return this;
		}

		public Builder totalTokenCount(int totalTokenCount) {
			this.totalTokenCount = totalTokenCount;
			return this;
		}
		
		public Builder privileges(Set<TokenPrivilege> privileges) {
			this.privileges = Objects.requireNonNull(privileges);
			return this;
		}
		
		public Builder assignments(Set<TokenAssignment> assignments) {
			this.assignments = Objects.requireNonNull(assignments);
			return this;
		}
		
		public Builder startDate(Instant startDate) {
			this.startDate = Objects.requireNonNull(startDate);
			return this;
		}
		
		public Builder endDate(Instant endDate) {
			this.endDate = Objects.requireNonNull(endDate);
			return this;
		}

		/**
		 * The null checks repeat the setters' checks, so an unset license, title, description,
		 * startDate or endDate fails here; role and totalTokenCount are copied without checks. The
		 * privilege and assignment sets are stored as given, not copied, so later changes to a set
		 * passed in show up in the token. One Instant stamps both audit times and the event.
		 */
		public Token build(ICause cause) {
			final Token token = new Token();

			token.isNew = true;
			token.id = Objects.requireNonNull(this.id);
			token.license = Objects.requireNonNull(this.license);
			token.role = this.role;
			token.title = Objects.requireNonNull(this.title);
			token.description = Objects.requireNonNull(this.description);
			token.totalTokenCount = this.totalTokenCount;
			token.privileges = Objects.requireNonNull(this.privileges);
			token.assignments = Objects.requireNonNull(this.assignments);
			token.startDate = Objects.requireNonNull(this.startDate);
			token.endDate = Objects.requireNonNull(this.endDate);
			Instant now = Instant.now();
			token.createdOn = now;
			token.createdBy = AccountIdProvider.getCurrentAccount();
			token.lastModifiedOn = now;
			token.lastModifiedBy = AccountIdProvider.getCurrentAccount();

			token.registerEvent(new TokenCreatedEvent(UUID.randomUUID(), now, cause, token));
			
			return token;
		}
	}
}
