package fr.brarivan.perseus.server.oslc;

import com.fasterxml.jackson.databind.JsonNode;

import fr.brarivan.ocp.OcpTests;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.perseus.server.app.PerseusHttp;
import fr.brarivan.perseus.server.oauth.app.graphql.CreateFriendSuccessPayload;
import fr.brarivan.perseus.server.oauth.app.graphql.mutation.MutationCreateFriendDataFetcher;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.context.ApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * What the OSLC and Jama jobs start from: a user with a project of their own, who calls the GraphQL
 * endpoint over HTTP, and the friend servers they register.
 */
public final class OslcTests {

	private OslcTests() {
	}

	/** An account with the Administrator role, owner of a new project, and its HTTP caller. */
	public record Owner(PerseusHttp http, String username, String projectId) {
	}

	public static Owner newOwner(ApplicationContext context, int port) throws Exception {
		IAccountSearchService accounts = context.getBean(IAccountSearchService.class);
		OcpTests.signIn(accounts, "admin", "Server Admin");
		String username = OcpTests.newAccount(context, "Administrator");
		OcpTests.signIn(accounts, username);
		String projectId = OcpTests.newProject(context, username).getId();
		SecurityContextHolder.clearContext();
		return new Owner(new PerseusHttp(port, username, OcpTests.PASSWORD), username, projectId);
	}

	/**
	 * Calls {@code mutation { field(input: $input) { ...selection } }} with a fresh input id and answers the payload
	 * (its __typename, an ErrorPayload's message and the fields of {@code selection}).
	 */
	public static JsonNode mutation(PerseusHttp http, String field, String inputType, Map<String, Object> input, String selection) throws Exception {
		Map<String, Object> withId = new HashMap<>(input);
		withId.putIfAbsent("id", UUID.randomUUID().toString());
		JsonNode json = http.graphql("mutation($input: " + inputType + "!) { " + field + "(input: $input) { __typename ... on ErrorPayload { message } " + selection + " } }",
				Map.of("input", withId));
		if (json.has("errors")) {
			throw new IllegalStateException(json.toString());
		}
		return json.at("/data/" + field);
	}

	/** Queries {@code viewer { project(projectId) { selection } }} as the owner and answers the project. */
	public static JsonNode project(Owner owner, String selection) throws Exception {
		JsonNode json = owner.http().graphql("query($p: ID!) { viewer { project(projectId: $p) { " + selection + " } } }", Map.of("p", owner.projectId()));
		if (json.has("errors")) {
			throw new IllegalStateException(json.toString());
		}
		return json.at("/data/viewer/project");
	}

	/** Registers, as the server's administrator, a friend server of the given type (BASIC, JAMA) and answers its key. */
	public static String createFriend(ApplicationContext context, String uri, String type) throws Exception {
		OcpTests.signIn(context.getBean(IAccountSearchService.class), "admin", "Server Admin");
		try {
			return ((CreateFriendSuccessPayload) context.getBean(MutationCreateFriendDataFetcher.class).get(OcpTests.input(Map.of("id", UUID.randomUUID(),
					"name", OcpTests.unique(type), "rootCatalogURI", uri, "type", type)))).key();
		} finally {
			SecurityContextHolder.clearContext();
		}
	}
}
