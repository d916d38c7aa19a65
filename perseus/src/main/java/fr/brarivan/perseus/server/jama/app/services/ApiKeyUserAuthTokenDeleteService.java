/*
 * Deletes one OAuth2 API key token for an account: test claims only the OAUTH2_API_KEY token type,
 * and deleteUserAuthToken finds the key by id, checks that it belongs to the given account,
 * disposes it, then removes it from the repository.
 */
package fr.brarivan.perseus.server.jama.app.services;

import fr.brarivan.perseus.server.jama.domain.boundedcontexts.apikey.repositories.IUserFriendApiKeyRepository;
import fr.brarivan.perseus.server.usersettings.dto.UserAuthTokenType;
import fr.brarivan.perseus.server.usersettings.services.api.IUserAuthTokenDeleteService;

import java.time.Clock;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ApiKeyUserAuthTokenDeleteService implements IUserAuthTokenDeleteService {
	private final IUserFriendApiKeyRepository userFriendApiKeyRepository;

	/**
	 * Clock chosen by the microSecondClock qualifier and passed to dispose.
	 */
	private final Clock clock;

	public ApiKeyUserAuthTokenDeleteService(IUserFriendApiKeyRepository userFriendApiKeyRepository,
			@Qualifier("microSecondClock") Clock clock) {
		this.userFriendApiKeyRepository = Objects.requireNonNull(userFriendApiKeyRepository);
		this.clock = Objects.requireNonNull(clock);
	}

	@Override
	public boolean test(UserAuthTokenType tokenType) {
		return tokenType == UserAuthTokenType.OAUTH2_API_KEY;
	}

	public boolean deleteUserAuthToken(UUID accountId, String tokenId, UserAuthTokenType tokenType, ICause cause) {
		// A tokenId that is not a UUID string makes UUID.fromString throw
		// IllegalArgumentException, which reaches the caller instead of returning false.
		final var tokenUUID = UUID.fromString(tokenId);
		// A missing key and a key owned by another account both give false, so one account cannot
		// delete another account's key.
		return this.userFriendApiKeyRepository.findById(tokenUUID).filter(token -> accountId.equals(token.getAccount().getId())).map(toDelete -> {
			toDelete.dispose(this.clock, cause);
			this.userFriendApiKeyRepository.delete(toDelete);
			return true;
		}).orElse(false);
	}
}
