/*
 * Success result of a token deletion. It repeats the request id, token id and type from the input
 * so the client can tell which token went, and it rejects null fields at construction.
 */
package fr.brarivan.perseus.server.usersettings.app;

import fr.brarivan.perseus.server.usersettings.dto.UserAuthTokenType;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

/**
 * Payload returned when the user auth token was deleted successfully.
 *
 */
public record DeleteUserAuthTokenSuccessPayload(UUID id, String tokenId, UserAuthTokenType tokenType) implements IPayload {
	
	public DeleteUserAuthTokenSuccessPayload {
		Objects.requireNonNull(id);
		Objects.requireNonNull(tokenId);
		Objects.requireNonNull(tokenType);
	}

}
