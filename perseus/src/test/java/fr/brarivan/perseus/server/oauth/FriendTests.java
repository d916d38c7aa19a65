package fr.brarivan.perseus.server.oauth;

import fr.brarivan.perseus.server.common.security.PerseusPollingUser;

import graphql.schema.DataFetchingEnvironment;
import graphql.schema.DataFetchingEnvironmentImpl;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * What the GraphQL engine hands the friend data fetchers: their arguments or source object, on a thread bound to a
 * signed-in server administrator.
 */
public final class FriendTests {

	private FriendTests() {
	}

	/** Signs in a server administrator with a fresh account id (the friend tables key tokens by account). */
	public static UUID signInAsServerAdmin() {
		UUID accountId = UUID.randomUUID();
		SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(
				new PerseusPollingUser(accountId, "admin-" + accountId), null,
				List.of(new SimpleGrantedAuthority("ROLE_Server Admin"))));
		return accountId;
	}

	public static DataFetchingEnvironment input(Map<String, Object> input) {
		return DataFetchingEnvironmentImpl.newDataFetchingEnvironment().arguments(Map.of("input", input)).build();
	}

	public static DataFetchingEnvironment argument(String name, Object value) {
		return DataFetchingEnvironmentImpl.newDataFetchingEnvironment().arguments(Map.of(name, value)).build();
	}

	public static DataFetchingEnvironment source(Object source) {
		return DataFetchingEnvironmentImpl.newDataFetchingEnvironment().source(source).build();
	}
}
