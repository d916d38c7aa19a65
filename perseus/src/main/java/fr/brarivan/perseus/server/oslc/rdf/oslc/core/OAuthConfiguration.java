/*
 * Wraps an OSLC core OAuthConfiguration resource holding three endpoint URIs: request token,
 * authorization and access token. Each setter registers the oslc prefix and then writes its
 * property, and each getter returns null when the property is absent. An instance can be created
 * as a named typed resource, from a URI plus an input stream, as a typed blank node inside an
 * existing model, or around an existing Jena resource.
 */
package fr.brarivan.perseus.server.oslc.rdf.oslc.core;

import fr.brarivan.perseus.server.oslc.rdf.AbstractRdfWrapper;

import java.io.InputStream;
import java.net.URI;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;

public class OAuthConfiguration extends AbstractRdfWrapper {

    public OAuthConfiguration(URI resourceURI) {
        super(resourceURI, URI.create("http://open-services.net/ns/core#" + OAuthConfiguration.class.getSimpleName()));
    }

    public OAuthConfiguration(URI resourceURI, InputStream input) {
        super(resourceURI, input);
    }

    public OAuthConfiguration(Model rdfModel) {
        // createResource with a type resource yields a new blank node of that type in the caller's
        // model, with no URI of its own.
        super(rdfModel.createResource(
                rdfModel.createResource("http://open-services.net/ns/core#" + OAuthConfiguration.class.getSimpleName())));
    }

    public OAuthConfiguration(Resource res) {
        super(res);
    }

    public URI getOauthRequestTokenURI() {
        return getURIResourceProperty("http://open-services.net/ns/core#oauthRequestTokenURI").orElse(null);
    }

    public void setOauthRequestTokenURI(URI value) {
        ensureNsPrefixMapping("oslc", "http://open-services.net/ns/core#");
        setURIResourceProperty("http://open-services.net/ns/core#oauthRequestTokenURI", value);
    }

    public URI getAuthorizationURI() {
        return getURIResourceProperty("http://open-services.net/ns/core#authorizationURI").orElse(null);
    }

    public void setAuthorizationURI(URI value) {
        ensureNsPrefixMapping("oslc", "http://open-services.net/ns/core#");
        setURIResourceProperty("http://open-services.net/ns/core#authorizationURI", value);
    }

    public URI getOauthAccessTokenURI() {
        return getURIResourceProperty("http://open-services.net/ns/core#oauthAccessTokenURI").orElse(null);
    }

    public void setOauthAccessTokenURI(URI value) {
        ensureNsPrefixMapping("oslc", "http://open-services.net/ns/core#");
        setURIResourceProperty("http://open-services.net/ns/core#oauthAccessTokenURI", value);
    }

    public static String getTypeURI() {
        return "http://open-services.net/ns/core#" + OAuthConfiguration.class.getSimpleName();
    }

}
