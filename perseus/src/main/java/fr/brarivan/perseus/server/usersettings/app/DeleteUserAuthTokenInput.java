/*
 * Immutable request for deleting one auth token: a request id echoed back in every payload, the
 * token id and the type that selects the delete service. All three must be non-null.
 */
package fr.brarivan.perseus.server.usersettings.app;

import fr.brarivan.perseus.server.usersettings.dto.UserAuthTokenType;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;

/**
 * Input for the 'delete a user auth token' Mutation.
 *
 */
public record DeleteUserAuthTokenInput(UUID id, String tokenId, UserAuthTokenType tokenType) implements IInput {
	public DeleteUserAuthTokenInput {
		Objects.requireNonNull(id);
		Objects.requireNonNull(tokenId);
		Objects.requireNonNull(tokenType);
	}
}
