/*
 * Holds one OAuth2 link of an Account, stored in the oauth2_metadata table as part of the
 * account's oAuth2Metadata collection. Instances come from the Builder, which requires both
 * registrationId and oauth2Id. Build stamps a fresh random id and equal creation and modification
 * times. The type has no setters, so every field keeps the value build gave it.
 */
package fr.brarivan.ocp.domain.boundedcontexts.account;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import org.springframework.data.relational.core.mapping.Table;

/**
 * Represent the OAuth2 metadata linked to an {@link Account}.
 *
 */
@Table(name = "oauth2_metadata")
public class OAuth2Metadata {

	private UUID id;

	private String registrationId;

	private String oauth2Id;

	private Instant createdOn;

	private Instant lastModifiedOn;

	public UUID getId() {
		return this.id;
	}

	public String getRegistrationId() {
		return this.registrationId;
	}

	public String getOAuth2Id() {
		return this.oauth2Id;
	}

	public Instant getCreatedOn() {
		return this.createdOn;
	}

	public Instant getLastModifiedOn() {
		return this.lastModifiedOn;
	}

	public static Builder newOAuth2Metadata() {
		return new Builder();
	}

	public static final class Builder {

		private String registrationId;

		private String oauth2Id;

		public Builder registrationId(String registrationId) {
			this.registrationId = Objects.requireNonNull(registrationId);
			return this;
		}

		public Builder oauth2Id(String oauth2Id) {
			this.oauth2Id = Objects.requireNonNull(oauth2Id);
			return this;
		}

		/**
		 * Throws NullPointerException if either setter was skipped, because the builder fields
		 * start null. Each call draws a new random id, so one builder can produce several distinct
		 * entries with the same values.
		 */
		public OAuth2Metadata build() {
			// @formatter:off
			OAuth2Metadata oauth2Metadata = new OAuth2Metadata();
			oauth2Metadata.id = UUID.randomUUID();
			oauth2Metadata.registrationId = Objects.requireNonNull(registrationId);
			oauth2Metadata.oauth2Id = Objects.requireNonNull(oauth2Id);
			Instant now = Instant.now();
			oauth2Metadata.createdOn = now;
			oauth2Metadata.lastModifiedOn = now;
			return oauth2Metadata;
			// @formatter:on
		}
	}
}
