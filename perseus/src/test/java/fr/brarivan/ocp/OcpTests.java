package fr.brarivan.ocp;

import fr.brarivan.ocp.application.account.controllers.MutationAddAccountRoleDataFetcher;
import com.fasterxml.jackson.databind.JsonNode;

import fr.brarivan.ocp.application.account.controllers.MutationCreateAccountDataFetcher;
import fr.brarivan.ocp.application.initialization.DefaultAccountCreationRequest;
import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountCreationService;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Role;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IRoleSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.license.License;
import fr.brarivan.ocp.domain.boundedcontexts.license.Token;
import fr.brarivan.ocp.domain.boundedcontexts.license.repositories.ILicenseRepository;
import fr.brarivan.ocp.domain.boundedcontexts.license.repositories.ITokenRepository;
import fr.brarivan.ocp.infrastructure.security.OCPUser;
import fr.brarivan.perseus.server.app.PerseusHttp;

import graphql.schema.DataFetchingEnvironment;
import graphql.schema.DataFetchingEnvironmentImpl;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.core.api.SuccessPayload;
import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.eclipse.sirius.web.domain.boundedcontexts.project.services.api.IProjectSearchService;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.context.ApplicationContext;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * What the GraphQL engine and the login hand the platform's data fetchers: a signed-in account of the database and the
 * fetcher's arguments or source object; the accounts, licences and projects the tests start from, and the calls
 * of the tested GraphQL fields over HTTP.
 */
public final class OcpTests {

	public static final String PASSWORD = "Test-Passw0rd";

	private OcpTests() {
	}

	/** Signs in the account of that name, with the given server roles as authorities (as the password login does). */
	public static Account signIn(IAccountSearchService accounts, String username, String... roles) {
		Account account = accounts.findByUsername(username).orElseThrow();
		var user = new User(username, "", Arrays.stream(roles).map(role -> new SimpleGrantedAuthority("ROLE_" + role)).toList());
		OCPUser principal = new OCPUser(account.getId(), user);
		SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(principal, null, principal.getAuthorities()));
		return account;
	}

	/**
	 * As the signed-in server administrator: creates an account, puts in the database a licence with tokens for the
	 * role and gives the account the role from that licence (which assigns it one of the licence's tokens). Returns
	 * the username.
	 */
	public static String newAccount(ApplicationContext context, String role) throws Exception {
		String username = unique("acc");
		IPayload created = context.getBean(MutationCreateAccountDataFetcher.class).get(input(Map.of("id", UUID.randomUUID(), "username", username, "password", PASSWORD, "passwordConfirmation", PASSWORD)));
		if (!(created instanceof SuccessPayload)) {
			throw new IllegalStateException(created.toString());
		}
		if (role != null) {
			License license = newLicense(context, role, 10);
			IPayload added = context.getBean(MutationAddAccountRoleDataFetcher.class).get(input(Map.of("id", UUID.randomUUID(), "username", username, "role", role, "licenseId", license.getId())));
			if (!(added instanceof SuccessPayload)) {
				throw new IllegalStateException(added.toString());
			}
		}
		return username;
	}

	/**
	 * Creates an account with the server administrator role and the test password, as the server makes its default
	 * administrator (the account's role and its role assignment). Returns the username.
	 */
	public static String newAdmin(ApplicationContext context) {
		String username = unique("admin");
		UUID roleId = context.getBean(IRoleSearchService.class).findByName("Server Admin").orElseThrow().getId();
		var cause = new DefaultAccountCreationRequest(UUID.randomUUID(), roleId, Instant.now());
		IResult<Account> result = new TransactionTemplate(context.getBean(PlatformTransactionManager.class))
				.execute(status -> context.getBean(IAccountCreationService.class).createPasswordBasedAccount(cause, username, roleId, PASSWORD, PASSWORD));
		if (!(result instanceof Success<Account>)) {
			throw new IllegalStateException(result.toString());
		}
		return username;
	}

	/**
	 * Posts the mutation of that field with the given input (its type named after the field) and answers its payload:
	 * its __typename, the message of an error payload and the given selections.
	 */
	public static JsonNode mutate(PerseusHttp http, String field, Map<String, Object> input, String... selections) throws Exception {
		String inputType = Character.toUpperCase(field.charAt(0)) + field.substring(1) + "Input";
		String query = "mutation($input: " + inputType + "!) { " + field + "(input: $input) { __typename ... on ErrorPayload { message } " + String.join(" ", selections) + " } }";
		JsonNode response = http.graphql(query, Map.of("input", input));
		if (response.has("errors")) {
			throw new IllegalStateException(response.get("errors").toString());
		}
		return response.at("/data/" + field);
	}

	/** Posts a query and answers its data, failing on GraphQL errors. */
	public static JsonNode query(PerseusHttp http, String query, Map<String, Object> variables) throws Exception {
		JsonNode response = http.graphql(query, variables);
		if (response.has("errors")) {
			throw new IllegalStateException(response.get("errors").toString());
		}
		return response.get("data");
	}

	/** Puts in the database a licence valid from yesterday to tomorrow, with one token of that many seats for the role. */
	public static License newLicense(ApplicationContext context, String role, int seats) {
		ICause cause = () -> UUID.randomUUID();
		Role found = context.getBean(IRoleSearchService.class).findByName(role).orElseThrow();
		License license = context.getBean(ILicenseRepository.class).save(License.newLicense().title(unique("licence")).description("test licence").content("none").build(cause));
		Instant now = Instant.now();
		context.getBean(ITokenRepository.class).save(Token.newToken(UUID.randomUUID()).license(AggregateReference.to(license.getId())).role(AggregateReference.to(found.getId()))
				.title(role).description(role + " seats").totalTokenCount(seats).startDate(now.minus(1, ChronoUnit.DAYS)).endDate(now.plus(1, ChronoUnit.DAYS)).build(cause));
		return license;
	}

	/**
	 * Creates a project owned by that account (whose password is the test password) through createOwnedProject, posted
	 * as that account to the running test server.
	 */
	public static Project newProject(ApplicationContext context, String owner) throws Exception {
		var http = new PerseusHttp(context.getEnvironment().getRequiredProperty("local.server.port", Integer.class), owner, PASSWORD);
		JsonNode created = mutate(http, "createOwnedProject", Map.of("id", UUID.randomUUID(), "ownerId", owner, "name", unique("project"), "templateId", "blank-project", "libraryIds", List.of()),
				"... on CreateProjectSuccessPayload { project { id } }");
		if (!created.has("project")) {
			throw new IllegalStateException(created.toString());
		}
		return context.getBean(IProjectSearchService.class).findById(created.at("/project/id").asText()).orElseThrow();
	}

	public static String unique(String prefix) {
		return prefix + UUID.randomUUID().toString().substring(0, 8);
	}

	public static DataFetchingEnvironment input(Map<String, Object> input) {
		return arguments(Map.of("input", input));
	}

	public static DataFetchingEnvironment arguments(Map<String, Object> arguments) {
		return DataFetchingEnvironmentImpl.newDataFetchingEnvironment().arguments(arguments).build();
	}

	public static DataFetchingEnvironment source(Object source) {
		return DataFetchingEnvironmentImpl.newDataFetchingEnvironment().source(source).build();
	}
}
