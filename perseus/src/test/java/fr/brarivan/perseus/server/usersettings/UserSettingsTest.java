/*
 * Checks the per-user metaclass filter settings over GraphQL. A plain user reads the server
 * defaults, saves their own filters and resets them, and another account still sees the defaults
 * throughout. Only the server administrator may reload the defaults. The mutation helper wraps
 * every call in one payload selection so that both the success settings and an error message can
 * be read.
 */
package fr.brarivan.perseus.server.usersettings;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import fr.brarivan.ocp.OcpTests;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.perseus.server.app.PerseusHttp;
import fr.brarivan.perseus.server.app.PerseusTestApplication;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ActiveProfiles;

/**
 * Job: a user reads the metaclass filter settings (the server's defaults until they save their own), saves their own,
 * resets them to the defaults; a server administrator reloads the defaults, which nobody else may do.
 */
@SpringBootTest(classes = PerseusTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("dev")
class UserSettingsTest {

	/**
	 * Selection reused by every query and success payload, so whole settings nodes can be compared
	 * for equality.
	 */
	private static final String SETTINGS = "metaclassFilterSettings { serverDefaults metaclassFilters { metamodelPattern metaclassNames } }";

	/**
	 * %s is filled with the mutation's success type; an ErrorPayload answers its message instead.
	 */
	private static final String PAYLOAD = "{ __typename ... on ErrorPayload { message } ... on %s { " + SETTINGS + " } }";

	@LocalServerPort
	private int port;

	@Autowired
	private ApplicationContext context;

	@Test
	void metaclassFilterSettingsAreSavedResetAndReloaded() throws Exception {
		// The accounts below are created while signed in as the built-in administrator.
		OcpTests.signIn(this.context.getBean(IAccountSearchService.class), "admin", "Server Admin");
		// A server administrator as the default one is made: the role is the account's own.
		PerseusHttp admin = new PerseusHttp(this.port, OcpTests.newAdmin(this.context), OcpTests.PASSWORD);
		// A null role makes a plain user.
		PerseusHttp user = new PerseusHttp(this.port, OcpTests.newAccount(this.context, null), OcpTests.PASSWORD);
		// Clears the in-thread sign-in before the HTTP calls.
		SecurityContextHolder.clearContext();

		// Captured once and used later as the reference both after reset and after reload.
		JsonNode defaults = user.graphql("{ viewer { " + SETTINGS + " } }").at("/data/viewer/metaclassFilterSettings");
		assertThat(defaults.at("/serverDefaults").asBoolean()).isTrue();
		// The server's first default filter lists the Project metaclass.
		assertThat(defaults.at("/metaclassFilters/0/metaclassNames").toString()).contains("\"Project\"");

		List<Map<String, Object>> filters = List.of(Map.of("metamodelPattern", "uml", "metaclassNames", List.of("Class")));
		JsonNode updated = mutation(user, "updateMetaclassFilterSettings", "UpdateMetaclassFilterSettingsSuccessPayload", Map.of("metaclassFilters", filters));
		assertThat(updated.at("/metaclassFilterSettings/serverDefaults").asBoolean()).isFalse();
		JsonNode saved = user.graphql("{ viewer { " + SETTINGS + " } }").at("/data/viewer/metaclassFilterSettings");
		assertThat(saved.at("/serverDefaults").asBoolean()).isFalse();
		assertThat(saved.at("/metaclassFilters/0/metamodelPattern").asText()).isEqualTo("uml");
		assertThat(saved.at("/metaclassFilters/0/metaclassNames/0").asText()).isEqualTo("Class");
		// The user's saved filters must not show up for another account, which still sees the
		// defaults.
		JsonNode othersSettings = admin.graphql("{ viewer { " + SETTINGS + " } }").at("/data/viewer/metaclassFilterSettings");
		assertThat(othersSettings.at("/serverDefaults").asBoolean()).isTrue();

		JsonNode reset = mutation(user, "resetMetaclassFilterSettings", "ResetMetaclassFilterSettingsSuccessPayload", Map.of());
		// The reset answers exactly the captured defaults, serverDefaults flag included.
		assertThat(reset.at("/metaclassFilterSettings")).isEqualTo(defaults);
		assertThat(user.graphql("{ viewer { " + SETTINGS + " } }").at("/data/viewer/metaclassFilterSettings")).isEqualTo(defaults);

		assertThat(mutation(admin, "reloadDefaultMetaclassFilterSettings", "ReloadDefaultMetaclassFilterSettingsSuccessPayload", Map.of())
				.at("/metaclassFilterSettings")).isEqualTo(defaults);
		// Only checked as not the success type, so any refusal passes.
		assertThat(mutation(user, "reloadDefaultMetaclassFilterSettings", "ReloadDefaultMetaclassFilterSettingsSuccessPayload", Map.of())
				.at("/__typename").asText()).isNotEqualTo("ReloadDefaultMetaclassFilterSettingsSuccessPayload");
	}

	private JsonNode mutation(PerseusHttp http, String field, String successType, Map<String, Object> fields) throws Exception {
		// Copied into a HashMap because Map.of maps cannot take the added id.
		Map<String, Object> input = new java.util.HashMap<>(fields);
		input.put("id", UUID.randomUUID().toString());
		// The input type comes from the field name: updateMetaclassFilterSettings becomes
		// UpdateMetaclassFilterSettingsInput.
		String inputType = Character.toUpperCase(field.charAt(0)) + field.substring(1) + "Input";
		JsonNode json = http.graphql("mutation($input: " + inputType + "!) { " + field + "(input: $input) " + PAYLOAD.formatted(successType) + " }", Map.of("input", input));
		// Answers the field's node, whether it holds a success or an error payload.
		return json.at("/data/" + field);
	}
}
