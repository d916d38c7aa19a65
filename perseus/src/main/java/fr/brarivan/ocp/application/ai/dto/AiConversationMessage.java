/*
 * One chat message: unique id, author, text content and creation instant.
 */
package fr.brarivan.ocp.application.ai.dto;

import fr.brarivan.ocp.application.account.dto.UserDTO;

import java.time.Instant;
import java.util.UUID;

public record AiConversationMessage(UUID id, UserDTO author, String content, Instant createdOn) {
}
