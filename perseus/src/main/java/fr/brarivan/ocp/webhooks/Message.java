/*
 * Webhook envelope holding an identifier, sender, type label and a payload implementing
 * IMessageContent.
 */
package fr.brarivan.ocp.webhooks;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

public record Message(

		@NotNull UUID id,
		@NotNull String from,
		@NotNull String type,
		@NotNull IMessageContent content) {

}
