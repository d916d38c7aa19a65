package fr.brarivan.perseus.server.usersettings.services.api;

import fr.brarivan.perseus.server.usersettings.dto.UserAuthTokenType;

import java.util.UUID;
import java.util.function.Predicate;

import org.eclipse.sirius.components.events.ICause;

/**
 * Service allowing to delete user authentication tokens.
 */
public interface IUserAuthTokenDeleteService extends Predicate<UserAuthTokenType> {

    /**
     * Checks whether the given {@link UserAuthTokenType} is handled by this delete service.
     *
     * @param type
     *            the user authentication token type
     * @return {@code true} if the delete service can handle user authentication tokens with the given kind, {@code false}
     *         otherwise
     */
    @Override
    boolean test(UserAuthTokenType type);

    /**
     * Deletes an user authentication token.
     *
     * @param accountId
     *            the id of the account owning the authentication token
     * @param id
     *            the id of the authentication token to delete
     * @param type
     *            the authentication token type
     * @param cause
     *            the cause for the deletion of an authentication token
     * @return <code>true</code> if the authentication token was deleted successfully, <code>false</code> otherwise
     */
    boolean deleteUserAuthToken(UUID accountId, String id, UserAuthTokenType type, ICause cause);

}
