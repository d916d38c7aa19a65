/*
 * Project snapshot shared by the created, deleted and modified payloads.
 */
package fr.brarivan.ocp.webhooks.project;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.List;

public record ProjectWebhookMessage(

		@NotNull String id,
		@NotNull String name,
		@NotNull List<String> natures,
		@NotNull Instant createdOn,
		@NotNull Instant lastModifiedOn) {

}
