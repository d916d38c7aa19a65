/*
 * Subscription input; id tags the greeting payload and conversationId selects the registry stream.
 */
package fr.brarivan.ocp.application.ai.dto;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

public record AiConversationEventInput(@NotNull UUID id, @NotNull String editingContextId, @NotNull UUID conversationId) implements IInput {
}
