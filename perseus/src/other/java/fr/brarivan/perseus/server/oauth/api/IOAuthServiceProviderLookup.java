/*
 * Gives a remote server's OAuthServiceProvider endpoints and its about text; the nested Provider
 * resolves such a lookup from a URL.
 */
package fr.brarivan.perseus.server.oauth.api;

import java.io.IOException;
import java.net.URL;

import net.oauth.OAuthServiceProvider;

public interface IOAuthServiceProviderLookup {

	OAuthServiceProvider getOAuthServiceProvider();

	String getAbout();

    public interface Provider {
        IOAuthServiceProviderLookup getOAuthServiceProvider(URL url) throws IOException;
    }

}
