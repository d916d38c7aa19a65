/*
 * Payload for a project deletion. It pairs the event instant, which fills the IMessageContent
 * accessor, with a project snapshot.
 */
package fr.brarivan.ocp.webhooks.project;

import fr.brarivan.ocp.webhooks.IMessageContent;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;

public record ProjectDeletedMessage(
		
		@NotNull Instant createdOn,
		@NotNull ProjectWebhookMessage project) implements IMessageContent {

}
