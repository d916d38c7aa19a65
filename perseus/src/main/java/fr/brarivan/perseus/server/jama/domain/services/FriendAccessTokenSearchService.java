/*
 * Supplies an OAuth2 bearer token that lets a given account call a friend server. A valid token
 * held in FriendApiKeyAccessTokenProvider for the friend's root services URI and the account is
 * returned first. Otherwise the account's stored API key for that friend is exchanged at the
 * friend's token endpoint using the client credentials grant. A missing key or a failed exchange
 * becomes AuthenticationRequired, carrying an API-key challenge and a descriptor of the friend so
 * the caller can prompt for a key.
 */
package fr.brarivan.perseus.server.jama.domain.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;

import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.perseus.server.common.auth.AuthenticationRequired;
import fr.brarivan.perseus.server.common.auth.FriendDescriptor;
import fr.brarivan.perseus.server.common.services.api.ICurrentAccountService;
import fr.brarivan.perseus.server.jama.domain.api.IFriendAccessTokenSearchService;
import fr.brarivan.perseus.server.jama.domain.api.IUserFriendApiKeySearchService;
import fr.brarivan.perseus.server.jama.domain.auth.ApiKeyAuthenticationChallenge;
import fr.brarivan.perseus.server.jama.domain.auth.DatedBearerToken;
import fr.brarivan.perseus.server.jama.domain.boundedcontexts.apikey.UserFriendApiKey;
import fr.brarivan.perseus.server.oauth.entities.IOAuthFriend;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class FriendAccessTokenSearchService implements IFriendAccessTokenSearchService {

	private static final Logger LOG = LoggerFactory.getLogger(FriendAccessTokenSearchService.class);

	private final ICurrentAccountService currentAccountService;
	private final IUserFriendApiKeySearchService userFriendApiKeySearchService;
	private final FriendApiKeyAccessTokenProvider friendApiKeyAccessTokenProvider;
	private final HttpClientBuilder basicHttpClientBuilder;

	public FriendAccessTokenSearchService(ICurrentAccountService currentAccountService,
			IAccountSearchService accountSearchService,
			IUserFriendApiKeySearchService userFriendApiKeySearchService,
			FriendApiKeyAccessTokenProvider friendApiKeyAccessTokenProvider,
			HttpClientBuilder basicHttpClientBuilder) {
		super();
		this.currentAccountService = Objects.requireNonNull(currentAccountService);
		this.userFriendApiKeySearchService = Objects.requireNonNull(userFriendApiKeySearchService);
		this.friendApiKeyAccessTokenProvider = Objects.requireNonNull(friendApiKeyAccessTokenProvider);
		this.basicHttpClientBuilder = Objects.requireNonNull(basicHttpClientBuilder);
	}

	@Override
	public BearerAccessToken getCurrentUserAccessToken(IOAuthFriend friend) throws AuthenticationRequired {
		return getUserAccessToken(friend, currentAccountService.getCurrentAccountId());
	}

	@Override
	public BearerAccessToken getUserAccessToken(IOAuthFriend friend, UUID accountId) throws AuthenticationRequired {
		// The provider returns empty both when nothing is held and when the held token fails its
		// validity check, so either case leads to a new exchange.
		Optional<DatedBearerToken> optToken = this.friendApiKeyAccessTokenProvider.getAccessToken(friend.getRootServicesURI(), accountId);
		if (optToken.isEmpty()) {
			return tradeApiKeyForAccessToken(accountId, friend).accessToken();
		}
		return optToken.get().accessToken();
	}

	private DatedBearerToken tradeApiKeyForAccessToken(UUID accountId, IOAuthFriend friend) throws AuthenticationRequired {
	    var apiKey = this.userFriendApiKeySearchService.findUserFriendApiKey(accountId, friend)
        .orElseThrow(() -> apiKeyAuthRequired("Please enter your API Key for server '%1$s' at %2$s.\nIf you don't have an API Key, you can create one on your user profile page on '%1$s'.", friend));

        IResult<BearerAccessToken> result = tradeApiKeyForAccessToken(apiKey, friend);
        
        if (result instanceof Success<BearerAccessToken> success) {
            return new DatedBearerToken(Instant.now(), success.data());
        }
        
        // Every Failure from the exchange ends here with the same message, whether it came from a
        // non-2xx status, a wrong token type or an I/O error. The specific reason is dropped, and
        // only the non-2xx case was also logged.
        throw apiKeyAuthRequired("Your API Key for server '%1$s' at %2$s doesn't seem to be valid.\nIf you don't have an API Key, you can create one on your user profile page on '%1$s'.", friend);
    }
	   
    /**
     * Formats the message with %1$s as the friend's name and %2$s as the friend URI resolved
     * against "/", which keeps scheme and authority and drops the path. For a root services URI
     * with authority host:8443, the challenge is keyed by host:8443 and the message shows the
     * server root.
     */
    private AuthenticationRequired apiKeyAuthRequired(String message, IOAuthFriend friend) {
        URI friendURI = URI.create(friend.getRootServicesURI());
        return new AuthenticationRequired(
                new ApiKeyAuthenticationChallenge(
                        friendURI.getAuthority(),
                        String.format(message, friend.getName(), friendURI.resolve("/"))),
                new FriendDescriptor(friend.getKey(), friend.getName()));
    }

    private IResult<BearerAccessToken> tradeApiKeyForAccessToken(UserFriendApiKey userFriendApiKey,
			IOAuthFriend friend) {

		URI friendURI = URI.create(friend.getRootServicesURI());
		// The absolute path replaces whatever path the root services URI had, so the token
		// endpoint is always requested at the friend server's root.
		HttpPost post = new HttpPost(friendURI.resolve("/rest/oauth/token"));

		String auth = userFriendApiKey.getKey() + ":" + userFriendApiKey.getSecret();
		// The HTTP Basic credentials are the key and secret joined by a colon, encoded as
		// ISO-8859-1 bytes and then as Base64.
		post.addHeader("Authorization", "Basic " + new String(Base64.getEncoder().encode(auth.getBytes(StandardCharsets.ISO_8859_1))));
		post.addHeader("Accept", "*/*");

		try {
			// The form entity constructor can throw an encoding exception, which is an
			// IOException, so it sits inside the try.
			post.setEntity(new UrlEncodedFormEntity(List.of(new BasicNameValuePair("grant_type", "client_credentials"))));

			// A new client is built for each exchange, and both the client and the response are
			// closed when the block ends.
			try (CloseableHttpClient httpClient = this.basicHttpClientBuilder.build(); CloseableHttpResponse response = httpClient.execute(post)) {

				// The body is read before the status check so that an error response can be logged
				// and quoted in the Failure.
				String body = EntityUtils.toString(response.getEntity());

				// Integer division by 100 keeps only the status class: 200 or 201 give 2 and pass,
				// while 401 gives 4 and fails.
				if (response.getStatusLine().getStatusCode() / 100 != 2) {
				    LOG.error(String.format("Problem getting an Access Token from Friend '%s' : status: %d, body: %s", friend.getName(), response.getStatusLine().getStatusCode(), body));
					return new Failure("API key and secret rejected: " + body);
				}

				ObjectMapper om = new ObjectMapper();
				JsonNode tree = om.readTree(body);

				String tokenType = Optional.ofNullable(tree.get("token_type"))
						.map(n -> n.asText()).orElse(null);
				// The comparison ignores case, so Bearer and bearer both pass. An absent
				// token_type yields null and is rejected.
				if (!"bearer".equalsIgnoreCase(tokenType)) {
					return new Failure("Error while getting an access token: invalid token type " + tokenType);
				}

				// scope is optional in the response and is passed as null when it is absent.
				BearerAccessToken accessToken = new BearerAccessToken(
						tree.get("access_token").asText(),
						tree.get("expires_in").longValue(),
						Scope.parse(Optional.ofNullable(tree.get("scope")).map(n -> n.asText()).orElse(null)));

				return new Success<>(accessToken);
			}

		} catch (ParseException | IOException e) {
			return new Failure("Error while getting an access token: " + e.getMessage());
		}
	}

}
