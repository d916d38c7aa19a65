/*
 * Lookup contract returning the authentication tokens held by the given account.
 */
package fr.brarivan.perseus.server.usersettings.services.api;

import fr.brarivan.perseus.server.usersettings.dto.UserAuthToken;

import java.util.List;
import java.util.UUID;

public interface IUserAuthTokenSearchService {
    List<UserAuthToken> getUserAuthTokens(UUID accountId);
}
