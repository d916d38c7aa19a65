/*
 * Creates an IJamaClient for a given OAuth friend.
 */
package fr.brarivan.perseus.server.jama.domain.api;

import fr.brarivan.perseus.server.oauth.entities.IOAuthFriend;

public interface IJamaClientFactory {

    IJamaClient createJamaClient(IOAuthFriend friend);
}
