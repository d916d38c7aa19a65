/*
 * Serves the updateOAuthRequestToken GraphQL mutation, which lets the signed-in user authorize or
 * reject a pending OAuth 1.0 request token through the token strategy. get converts the "input"
 * argument, logs the request, runs updateRequestToken inside the exception wrapper and logs the
 * outcome. updateRequestToken catches every exception itself and returns an ErrorPayload with the
 * exception's message, so failures come back as payloads. On authorize, the result carries the
 * consumer's callback URL extended with the token and a fresh verifier, or null when the token has
 * no callback.
 */
package fr.brarivan.perseus.server.oauth.app.graphql.mutation;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.oauth.api.ITokenStrategy;
import fr.brarivan.perseus.server.oauth.app.graphql.OAuthRequestTokenAuthorizedPayload;
import fr.brarivan.perseus.server.oauth.app.graphql.OAuthRequestTokenRejectedPayload;
import fr.brarivan.perseus.server.oauth.app.graphql.UpdateOAuthRequestTokenInput;
import fr.brarivan.perseus.server.oauth.dto.PerseusRequestToken;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.apache.http.client.utils.URIBuilder;
import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.components.graphql.api.IExceptionWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;

@MutationDataFetcher(type = "Mutation", field = "updateOAuthRequestToken")
public class MutationUpdateRequestTokenDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

	private static final Logger LOG = LoggerFactory.getLogger(MutationRenameOAuthFriendDataFetcher.class);
	
	private final ObjectMapper objectMapper;
	
	private final IExceptionWrapper exceptionWrapper;
	
	private final ITokenStrategy consumerTokenStrategy;

	public MutationUpdateRequestTokenDataFetcher(ObjectMapper objectMapper, IExceptionWrapper exceptionWrapper, ITokenStrategy consumerTokenStrategy) {
		this.objectMapper = Objects.requireNonNull(objectMapper);
		this.exceptionWrapper = Objects.requireNonNull(exceptionWrapper);
		this.consumerTokenStrategy = Objects.requireNonNull(consumerTokenStrategy);
	}

	@Override
	public IPayload get(DataFetchingEnvironment environment) throws Exception {
		Object argument = environment.getArgument("input");
		UpdateOAuthRequestTokenInput input = this.objectMapper.convertValue(argument, UpdateOAuthRequestTokenInput.class);
		
		if (LOG.isInfoEnabled()) {
			LOG.info(String.format("%s - Request '%s' to %s OAuth-1.0 request token '%s' submitted.", SecurityContextHolder.getContext().getAuthentication().getName(),
					input.id(), input.action(), input.requestToken()));
		}
		
		IPayload payload = this.exceptionWrapper.wrap(() -> updateRequestToken(input), input);
		
		if (payload instanceof ErrorPayload errorPayload) {
			LOG.info(String.format("%s - Request '%s' to %s OAuth-1.0 request token '%s' failed: %s", SecurityContextHolder.getContext().getAuthentication().getName(),
					input.id(), input.action(), input.requestToken(), errorPayload));
		} else if (LOG.isInfoEnabled()) {
			LOG.info(String.format("%s - Request '%s' to %s OAuth-1.0 request token '%s' successful: %s", SecurityContextHolder.getContext().getAuthentication().getName(),
					input.id(), input.action(), input.requestToken(), payload));
		}
		
		return payload;
	}

	private IPayload updateRequestToken(UpdateOAuthRequestTokenInput input) {
		try {
			String token =  input.requestToken();
			switch (input.action()) {
			// Authorization is recorded before the token is read back and before a verifier is
			// generated; nothing here reverts that mark if a later step throws.
			case AUTHORIZE -> {
				// can we assume the authenticated principal is the user that has just authorized ?
				this.consumerTokenStrategy.markRequestTokenAuthorized(token);
				
				PerseusRequestToken requestToken = this.consumerTokenStrategy.getRequestToken(token);
				String callbackURI = requestToken.getCallbackURI();
				if (callbackURI != null) {
					// A malformed callback makes URIBuilder throw URISyntaxException, which the
					// catch below turns into an ErrorPayload.
					URIBuilder uriBuilder = new URIBuilder(callbackURI);
					// setParameter replaces any existing parameter of the same name. Example: a
					// callback ending in /cb?x=1 with token t1 and verifier v1 builds
					// /cb?x=1&oauth_token=t1&oauth_verifier=v1.
					uriBuilder.setParameter("oauth_token", token);
					
					String verificationCode = this.consumerTokenStrategy.generateVerificationCode(token);
					uriBuilder.setParameter("oauth_verifier", verificationCode);
					
					return new OAuthRequestTokenAuthorizedPayload(input.id(), uriBuilder.build().toString());
				}
				// With no callback URI stored, the authorized payload carries a null URL and no
				// verifier is generated.
				return new OAuthRequestTokenAuthorizedPayload(input.id(), null);
			}
			case REJECT -> {
				this.consumerTokenStrategy.rejectRequestToken(token);
				return new OAuthRequestTokenRejectedPayload(input.id());
			}
			// Any action other than AUTHORIZE and REJECT throws here and is converted by the catch
			// below.
			default -> {
				throw new IllegalArgumentException();
			}
			}
		} catch (Exception e) {
			// Because the failure is returned as a normal value, the exception wrapper around this
			// method sees a regular return, and get logs it through its ErrorPayload branch.
			return new ErrorPayload(input.id(), e.getMessage());
		}
		
	}
	
}
