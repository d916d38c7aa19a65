/*
 * Reports a basic-authentication challenge to a GraphQL client as a data-fetching error. The
 * challenge message becomes the error message, and the friend's key and the realm travel as
 * extension entries the client can read.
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

public class BasicAuthGraphQLError implements GraphQLError {

	private static final long serialVersionUID = 1265425731001468295L;

	private final String message;

	private final String friendKey;

	private final String realm;

	private final SourceLocation sourceLocation;

	/**
	 * The message, friend key and realm must be non-null or a NullPointerException is thrown at
	 * once; the source location is stored unchecked.
	 */
	public BasicAuthGraphQLError(String message, String friendKey, String realm, SourceLocation sourceLocation) {
		this.message = Objects.requireNonNull(message);
		this.realm = Objects.requireNonNull(realm);
		this.friendKey = Objects.requireNonNull(friendKey);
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

	/**
	 * Map.of gives an immutable two-entry map under fixed keys.
	 */
	@Override
	public Map<String, Object> getExtensions() {
		return Map.of("friend.key", this.friendKey,
				"auth.realm", this.realm);
	}

}
