/*
 * Mutation input: the request id placed in every resulting payload, the target conversation, the
 * message text and selected object ids.
 */
package fr.brarivan.ocp.application.ai.dto;

import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

public record SendMessageInput(
		@NotNull UUID id, @NotNull UUID conversationId, @NotNull String content, @NotNull List<String> selectedObjectIds
) implements IInput {
}
