/*
 * Carries one whole message: the sender's own text, the greeting, or the no-AI notice.
 */
package fr.brarivan.ocp.application.ai.dto;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

public record AiConversationMessageEventPayload(@NotNull UUID id, @NotNull AiConversationMessage message) implements IPayload {
}
