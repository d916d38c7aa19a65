/*
 * Resolves the checkPAT field of an OAuthFriend. It reloads the friend entity using the key of the
 * GraphQL source DTO, derives the Polarion API URL from the friend's root services URI, and looks
 * up a PAT for the current account and that friend. With no PAT it returns an
 * authentication-required payload carrying a PAT challenge and a friend descriptor; with one it
 * returns null.
 */
package fr.brarivan.perseus.server.polarion.app.controllers;

import fr.brarivan.perseus.server.common.auth.AuthenticationRequired;
import fr.brarivan.perseus.server.common.auth.FriendDescriptor;
import fr.brarivan.perseus.server.common.services.api.ICurrentAccountService;
import fr.brarivan.perseus.server.oauth.api.IAuthenticationRequiredHandler;
import fr.brarivan.perseus.server.oauth.app.graphql.OAuthFriendDTO;
import fr.brarivan.perseus.server.oauth.boundedcontexts.OAuthFriend;
import fr.brarivan.perseus.server.oauth.boundedcontexts.repositories.IOAuthFriendRepository;
import fr.brarivan.perseus.server.polarion.PolarionUriUtils;
import fr.brarivan.perseus.server.polarion.app.graphql.PATUserAuthorizationPayload;
import fr.brarivan.perseus.server.polarion.domain.api.IUserFriendPATSearchService;
import fr.brarivan.perseus.server.polarion.domain.auth.PATAuthenticationChallenge;
import fr.brarivan.perseus.server.polarion.domain.boundedcontexts.pat.UserFriendPAT;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

/**
 * Data fetcher used to check if a Polarion PAT has been provided for the current user.
 * 
 */
@QueryDataFetcher(type = "OAuthFriend", field = "checkPAT")
public class OAuthFriendCheckPATDataFetcher implements IDataFetcherWithFieldCoordinates<PATUserAuthorizationPayload> {

	private final ICurrentAccountService currentAccountService;
	private final IUserFriendPATSearchService userFriendPATSearchService;
	private final IAuthenticationRequiredHandler authenticationRequiredHandler;
	private final IOAuthFriendRepository oauthFriendRepository;

	public OAuthFriendCheckPATDataFetcher(IUserFriendPATSearchService userFriendPATSearchService, ICurrentAccountService currentAccountService,
			IAuthenticationRequiredHandler authenticationRequiredHandler, IOAuthFriendRepository oauthFriendRepository) {
		this.userFriendPATSearchService = Objects.requireNonNull(userFriendPATSearchService);
		this.currentAccountService = Objects.requireNonNull(currentAccountService);
		this.authenticationRequiredHandler = Objects.requireNonNull(authenticationRequiredHandler);
		this.oauthFriendRepository = Objects.requireNonNull(oauthFriendRepository);
	}

	@Override
	public PATUserAuthorizationPayload get(DataFetchingEnvironment environment) {
		// The source is the parent OAuthFriend already exposed as a DTO, so only its key is used,
		// to load the full entity that holds the root services URI.
		OAuthFriendDTO friendDTO = environment.getSource();
		// If no stored friend has that key, the lookup throws rather than producing a payload.
		OAuthFriend friend = oauthFriendRepository.findById(friendDTO.getKey()).orElseThrow();
		String polarionAPIUrl = PolarionUriUtils.getPolarionServerAPIUrl(friend.getRootServicesUri());

		// The search is scoped to both the current account and the friend, so each user needs
		// their own PAT for each friend server.
		Optional<UserFriendPAT> pat = this.userFriendPATSearchService.findUserFriendPAT(currentAccountService.getCurrentAccountId(), friend);

		if (pat.isEmpty()) {
			var authRequired = new AuthenticationRequired(
					new PATAuthenticationChallenge(polarionAPIUrl, "You need to provide your PAT."),
					new FriendDescriptor(friend.getKey(), friend.getName()));
			// A fresh random id tags each payload; the handler's result is cast, so it must be a
			// PATUserAuthorizationPayload or the call fails with a ClassCastException.
			return (PATUserAuthorizationPayload) authenticationRequiredHandler.toPayload(authRequired, UUID.randomUUID());
		}
		// A null result tells the client that no PAT challenge is pending for this friend.
		return null;
	}
}
