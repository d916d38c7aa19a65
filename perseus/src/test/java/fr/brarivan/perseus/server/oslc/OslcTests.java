package fr.brarivan.perseus.server.oslc;

import com.fasterxml.jackson.databind.JsonNode;

import fr.brarivan.ocp.OcpTests;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.perseus.server.app.PerseusHttp;
import fr.brarivan.perseus.server.oauth.FriendTests;

import java.util.Map;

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

	/** Queries {@code viewer { project(projectId) { selection } }} as the owner and answers the project. */
	public static JsonNode project(Owner owner, String selection) throws Exception {
		JsonNode json = owner.http().graphql("query($p: ID!) { viewer { project(projectId: $p) { " + selection + " } } }", Map.of("p", owner.projectId()));
		if (json.has("errors")) {
			throw new IllegalStateException(json.toString());
		}
		return json.at("/data/viewer/project");
	}

	/** Registers, as a server administrator, a friend server of the given type (BASIC, JAMA) and answers its key. */
	public static String createFriend(ApplicationContext context, int port, String uri, String type) throws Exception {
		return FriendTests.createFriend(FriendTests.newServerAdmin(context, port), uri, type);
	}
}
