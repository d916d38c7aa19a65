/*
 * Finds the personal access token a user account holds for an OAuth friend server. It reduces the
 * friend's root services URI to its authority and looks up the account id and that authority in
 * the PAT repository.
 */
package fr.brarivan.perseus.server.polarion.domain.services;

import fr.brarivan.perseus.server.oauth.boundedcontexts.OAuthFriend;
import fr.brarivan.perseus.server.polarion.domain.api.IUserFriendPATSearchService;
import fr.brarivan.perseus.server.polarion.domain.boundedcontexts.pat.UserFriendPAT;
import fr.brarivan.perseus.server.polarion.domain.boundedcontexts.pat.repositories.IUserFriendPATRepository;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Service;

@Service
public class UserFriendPATSearchService implements IUserFriendPATSearchService {
	
	private final IUserFriendPATRepository userFriendPATRepository;

	public UserFriendPATSearchService(IUserFriendPATRepository userFriendPATRepository) {
		this.userFriendPATRepository = Objects.requireNonNull(userFriendPATRepository);
	}
	
	@Override
	public Optional<UserFriendPAT> findUserFriendPAT(UUID accountId, OAuthFriend friend) {
		// URI.create throws IllegalArgumentException for a malformed root services URI. The
		// authority keeps the port, so a URI with host h and port 8443 is looked up as "h:8443".
		URI friendURI = URI.create(friend.getRootServicesUri());
		String host = friendURI.getAuthority();
		
		return userFriendPATRepository.findByAccountIdAndHost(accountId, host);
	}
}
