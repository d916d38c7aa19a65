/*
 * Lists an account's PATs as generic user auth tokens. It loads every UserFriendPAT stored for the
 * account and maps each one to a UserAuthToken of type PAT.
 */
package fr.brarivan.perseus.server.polarion.app.services;

import fr.brarivan.perseus.server.polarion.domain.boundedcontexts.pat.UserFriendPAT;
import fr.brarivan.perseus.server.polarion.domain.boundedcontexts.pat.repositories.IUserFriendPATRepository;
import fr.brarivan.perseus.server.usersettings.dto.UserAuthToken;
import fr.brarivan.perseus.server.usersettings.dto.UserAuthTokenType;
import fr.brarivan.perseus.server.usersettings.services.api.IUserAuthTokenSearchService;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.springframework.stereotype.Service;

@Service
public class PATUserAuthTokenSearchService implements IUserAuthTokenSearchService {

    private final IUserFriendPATRepository userFriendPATRepository;
    
    public PATUserAuthTokenSearchService(IUserFriendPATRepository userFriendPATRepository) {
        this.userFriendPATRepository = Objects.requireNonNull(userFriendPATRepository);
    }

    @Override
    public List<UserAuthToken> getUserAuthTokens(UUID accountId) {
        List<UserFriendPAT> pats = this.userFriendPATRepository.findByAccountId(accountId);
        // The token's UUID becomes its string id, the host fills two argument positions, the
        // creation time is rendered with toString, and the boolean is false for every PAT. An
        // empty repository result gives an empty list, and toList returns an unmodifiable list.
        return pats
                .stream()
                .map(key -> new UserAuthToken(
                        key.getId().toString(),
                        UserAuthTokenType.PAT,
                        key.getHost(),
                        key.getCreatedOn().toString(),
                        false,
                        key.getHost()
                ))
                .toList()
        ;
    }

}
