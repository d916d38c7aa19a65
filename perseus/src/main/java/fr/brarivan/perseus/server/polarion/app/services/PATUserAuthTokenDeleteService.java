/*
 * Deletes PAT-type user auth tokens through the generic user auth token delete contract. test
 * claims only the PAT type. deleteUserAuthToken loads the token by id, keeps it only if it belongs
 * to the given account, disposes it with the clock and cause, and then deletes it.
 */
package fr.brarivan.perseus.server.polarion.app.services;

import fr.brarivan.perseus.server.polarion.domain.boundedcontexts.pat.repositories.IUserFriendPATRepository;
import fr.brarivan.perseus.server.usersettings.dto.UserAuthTokenType;
import fr.brarivan.perseus.server.usersettings.services.api.IUserAuthTokenDeleteService;

import java.time.Clock;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class PATUserAuthTokenDeleteService implements IUserAuthTokenDeleteService {

    private final IUserFriendPATRepository userFriendPATRepository;

    private final Clock clock;

    public PATUserAuthTokenDeleteService(IUserFriendPATRepository userFriendPATRepository, @Qualifier("microSecondClock") Clock clock) {
        this.userFriendPATRepository = Objects.requireNonNull(userFriendPATRepository);
        this.clock = Objects.requireNonNull(clock);
    }

    @Override
    public boolean test(UserAuthTokenType t) {
        return t == UserAuthTokenType.PAT;
    }

    @Override
    public boolean deleteUserAuthToken(UUID accountId, String tokenId, UserAuthTokenType tokenType,
            ICause cause) {
        // UUID.fromString throws IllegalArgumentException when tokenId is not a UUID string, so a
        // malformed id raises an exception here instead of returning false.
        UUID tokenUUID = UUID.fromString(tokenId);
        // Returns false without deleting anything when no PAT has this id or when it belongs to
        // another account.
        return this.userFriendPATRepository
                .findById(tokenUUID)
                .filter(t -> accountId.equals(t.getAccount().getId()))
                .map(toDelete -> {
                    toDelete.dispose(this.clock, cause);
                    this.userFriendPATRepository.delete(toDelete);
                    return true;
                })
                .orElse(false)
        ;
    }

}
