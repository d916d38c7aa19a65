/*
 * Declares how a Polarion client is built for one OAuthFriend and one attachment configuration.
 */
package fr.brarivan.perseus.server.polarion.domain.api;

import fr.brarivan.perseus.server.oauth.boundedcontexts.OAuthFriend;

public interface IPolarionClientFactory {

    IPolarionClient createPolarionClient(OAuthFriend oAuthFriend, PolarionAttachmentConfiguration configuration);

}
