/*
 * Models a license as a Spring Data JDBC aggregate stored in the license table, holding a title,
 * description, content and creation and modification audit fields. New instances come only from
 * the nested Builder. The Builder's build requires all three text fields, stamps a random id and
 * the audit fields from the current time and account, and marks the entity new so its first save
 * inserts. It also registers a creation event. dispose only registers a deletion event and changes
 * no field.
 */
package fr.brarivan.ocp.domain.boundedcontexts.license;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.AccountIdProvider;
import fr.brarivan.ocp.domain.boundedcontexts.license.events.LicenseCreatedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.license.events.LicenseDeletedEvent;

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

@Table("license")
public class License extends AbstractValidatingAggregateRoot<License> implements Persistable<UUID> {

	/**
	 * Not persisted, and read through isNew() by Spring Data to choose insert over update. Only
	 * the builder sets it to true, so instances Spring Data loads keep the default false.
	 */
	@Transient
	private boolean isNew;

	@Id
	private UUID id;

	private String title;
	private String description;
	private String content;
	private Instant createdOn;
	private AggregateReference<Account, UUID> createdBy;
	private Instant lastModifiedOn;
	private AggregateReference<Account, UUID> lastModifiedBy;

	@Override
	public UUID getId() {
		return this.id;
	}

	public String getTitle() {
		return this.title;
	}
	
	public String getDescription() {
		return description;
	}

	public String getContent() {
		return this.content;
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
	
	/**
	 * Only queues a LicenseDeletedEvent with a fresh event id and the current time. No field is
	 * changed and nothing is removed here.
	 */
	public void dispose(ICause cause) {
		this.registerEvent(new LicenseDeletedEvent(UUID.randomUUID(), Instant.now(), cause, this));
	}

	public static Builder newLicense() {
		return new Builder();
	}

	public static final class Builder {

		private String title;
		private String description;
		private String content;

		private Builder() {
			// Prevent instantiation
		}
		public Builder title(String title) {
			this.title = Objects.requireNonNull(title);
			return this;
		}
		
		public Builder description(String description) {
			this.description = Objects.requireNonNull(description);
			return this;
		}

		public Builder content(String content) {
			this.content = Objects.requireNonNull(content);
			return this;
		}

		/**
		 * The null checks repeat the setters' checks, so a builder whose setter was never called
		 * fails here with a NullPointerException. One Instant is shared by createdOn,
		 * lastModifiedOn and the event, so all three are equal. The current account is looked up
		 * once for each audit field.
		 */
		public License build(ICause cause) {
			final License license = new License();

			license.isNew = true;
			license.id = UUID.randomUUID();
			license.title = Objects.requireNonNull(this.title);
			license.description = Objects.requireNonNull(this.description);
			license.content = Objects.requireNonNull(this.content);
			Instant now = Instant.now();
			license.createdOn = now;
			license.createdBy = AccountIdProvider.getCurrentAccount();
			license.lastModifiedOn = now;
			license.lastModifiedBy = AccountIdProvider.getCurrentAccount();

			license.registerEvent(new LicenseCreatedEvent(UUID.randomUUID(), now, cause, license));
			
			return license;
		}
	}
}
