/*
 * Reports an OAuth token challenge to a GraphQL client as a data-fetching error. The challenge
 * message becomes the error message, and the user-authorization URL is exposed as a single
 * extension entry so the client can send the user there.
 */
package fr.brarivan.perseus.server.oauth.app.auth;

import graphql.ErrorClassification;
import graphql.ErrorType;
import graphql.GraphQLError;
import graphql.language.SourceLocation;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class OAuthTokenGraphQLError implements GraphQLError {

	private static final long serialVersionUID = -5912707268181605915L;

	private final String message;

	private final String authorizationUrl;

	private final SourceLocation sourceLocation;

	/**
	 * The message and URL must be non-null or construction throws NullPointerException; the
	 * location is not checked.
	 */
	public OAuthTokenGraphQLError(String message, String authorizationUrl, SourceLocation sourceLocation) {
		this.message = Objects.requireNonNull(message);
		this.authorizationUrl = Objects.requireNonNull(authorizationUrl);
		this.sourceLocation = sourceLocation;
	}

	@Override
	public String getMessage() {
		return this.message;
	}

	@Override
	public List<SourceLocation> getLocations() {
		return Collections.singletonList(this.sourceLocation);
	}

	@Override
	public ErrorClassification getErrorType() {
		return ErrorType.DataFetchingException;
	}

	@Override
	public Map<String, Object> getExtensions() {
		// The result is an immutable map with the one key "oauth.authorizationURL".
		return Collections.singletonMap("oauth.authorizationURL", this.authorizationUrl);
	}

}
