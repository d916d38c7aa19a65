package fr.brarivan.perseus.server.oslc.api;

import fr.brarivan.perseus.server.oauth.entities.IOAuthFriend;

/**
 * Builds one client per friend.
 */
public interface IRdfRestClientFactory {

    /**
     * Creates an {@link IRdfRestClient} for a given {@link IOAuthFriend}.
     */
    public IRdfRestClient createRdfRestClient(IOAuthFriend friend);
}
