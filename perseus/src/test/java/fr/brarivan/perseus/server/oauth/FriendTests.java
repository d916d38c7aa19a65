package fr.brarivan.perseus.server.oauth;

import com.fasterxml.jackson.databind.JsonNode;

import fr.brarivan.ocp.OcpTests;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.perseus.server.app.PerseusHttp;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.context.ApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * What the friend server jobs start from: an account of the database with a server role, calling the GraphQL
 * endpoint over HTTP, and the friend servers it registers there.
 */
public final class FriendTests {

	private FriendTests() {
	}

	/** A server administrator account, made as the default accounts' initializer makes its admin (the role given at creation), and its caller. */
	public static PerseusHttp newServerAdmin(ApplicationContext context, int port) {
		return new PerseusHttp(port, OcpTests.newAdmin(context), OcpTests.PASSWORD);
	}

	/** A new account given the role from a licence put in the database (none for a plain account), and its caller. */
	public static PerseusHttp newUser(ApplicationContext context, int port, String role) throws Exception {
		OcpTests.signIn(context.getBean(IAccountSearchService.class), "admin", "Server Admin");
		try {
			return new PerseusHttp(port, OcpTests.newAccount(context, role), OcpTests.PASSWORD);
		} finally {
			SecurityContextHolder.clearContext();
		}
	}

	/** Calls the mutation with a fresh input id (unless the input has one); answers its payload (__typename, an ErrorPayload's message, selection). */
	public static JsonNode mutation(PerseusHttp http, String field, String inputType, Map<String, Object> input, String selection) throws Exception {
		Map<String, Object> withId = new HashMap<>(input);
		withId.putIfAbsent("id", UUID.randomUUID().toString());
		return data(http, "mutation($input: " + inputType + "!) { " + field + "(input: $input) { __typename ... on ErrorPayload { message } " + selection + " } }",
				Map.of("input", withId)).path(field);
	}

	/** Runs the operation and answers its data; GraphQL errors fail the caller. */
	public static JsonNode data(PerseusHttp http, String query, Map<String, Object> variables) throws Exception {
		JsonNode json = http.graphql(query, variables);
		if (json.has("errors") || !json.has("data")) {
			throw new IllegalStateException(json.toString());
		}
		return json.path("data");
	}

	/** Registers a friend server of that type (BASIC, JAMA, OAUTH1) at the URI through createFriend; answers its key. */
	public static String createFriend(PerseusHttp http, String uri, String type) throws Exception {
		JsonNode payload = mutation(http, "createFriend", "CreateFriendInput", Map.of("name", OcpTests.unique(type), "rootCatalogURI", uri, "type", type),
				"... on CreateFriendSuccessPayload { key }");
		if (!payload.has("key")) {
			throw new IllegalStateException(payload.toString());
		}
		return payload.path("key").asText();
	}

	/** Reads the friend server of that key through Viewer.oauthFriend with the given selection. */
	public static JsonNode friend(PerseusHttp http, String key, String selection) throws Exception {
		return data(http, "query($k: String) { viewer { oauthFriend(key: $k) { " + selection + " } } }", Map.of("k", key)).at("/viewer/oauthFriend");
	}
}
