/*
 * Checks that account changes an administrator makes over GraphQL are recorded as activity. One
 * test reads them back as the account's activity entries, and the other catches the activity
 * events published inside the Spring context. The nested ActivityEvents configuration is
 * registered in the test context and injected, so its list collects every published IActivityEvent
 * while the tests run. Both tests perform the same create, disable and reset sequence on a fresh,
 * uniquely named account.
 */
package fr.brarivan.ocp.application.activity;

import static fr.brarivan.ocp.OcpTests.PASSWORD;
import static fr.brarivan.ocp.OcpTests.mutate;
import static fr.brarivan.ocp.OcpTests.newAdmin;
import static fr.brarivan.ocp.OcpTests.query;
import static fr.brarivan.ocp.OcpTests.unique;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import fr.brarivan.ocp.domain.boundedcontexts.activity.events.AccountCreationActivityEntryCreatedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.activity.events.AccountEnablementActivityEntryCreatedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.activity.events.AccountPasswordResetActivityEntryCreatedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.activity.events.IActivityEvent;
import fr.brarivan.perseus.server.app.PerseusHttp;
import fr.brarivan.perseus.server.app.PerseusTestApplication;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.test.context.ActiveProfiles;

/**
 * Notifications and activity entries, read them. With notifications turned on by their setting the viewer may
 * see them; the changes the server administrator makes to an account (creation, disabling, password reset) are read
 * back as the account's activity entries, newest first, with who made them.
 */
@SpringBootTest(classes = PerseusTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "ocp.notifications.enabled=true")
@ActiveProfiles("dev")
class ActivityEntriesTest {

	@LocalServerPort
	private int port;

	@Autowired
	private ApplicationContext context;

	@Autowired
	private ActivityEvents activityEvents;

	/** A handler of the activity event family: keeps the activity events that are published. */
	@TestConfiguration
	static class ActivityEvents {

		/**
		 * Thread-safe list, because events may be published on server threads while the test
		 * thread reads it. It is never cleared, so it keeps the events of every test that shares
		 * this context.
		 */
		private final List<IActivityEvent> received = new CopyOnWriteArrayList<>();

		@EventListener
		void on(IActivityEvent event) {
			this.received.add(event);
		}
	}

	@Test
	void readsTheNotificationCapabilityAndTheActivityOfAnAccount() throws Exception {
		String adminName = newAdmin(this.context);
		PerseusHttp admin = new PerseusHttp(this.port, adminName, PASSWORD);
		// True here because the test properties turn notifications on.
		assertThat(query(admin, "{ viewer { capabilities { notifications { canView } } } }", Map.of()).at("/viewer/capabilities/notifications/canView").asBoolean()).isTrue();

		String username = unique("acc");
		mutate(admin, "createAccount", Map.of("id", UUID.randomUUID(), "username", username, "password", PASSWORD, "passwordConfirmation", PASSWORD));
		mutate(admin, "editAccountEnablement", Map.of("id", UUID.randomUUID(), "username", username, "enabled", false));
		mutate(admin, "resetAccountPassword", Map.of("id", UUID.randomUUID(), "username", username, "password", "Other-Passw0rd", "passwordConfirmation", "Other-Passw0rd"));

		// Each inline fragment picks the fields of one entry type. The first ten entries are
		// enough for the three changes made above.
		JsonNode entries = query(admin, "query($username: String) { viewer { account(username: $username) { activityEntries(first: 10) { edges { node { __typename "
				+ "... on AccountCreationActivityEntry { account { username } createdOn } ... on AccountEnablementActivityEntry { enabled modifiedBy { username } } "
				+ "... on AccountPasswordResetActivityEntry { modifiedBy { username } } } } } } } }", Map.of("username", username)).at("/viewer/account/activityEntries/edges");
		// Expected order is the reset, then the disabling, then the creation.
		assertThat(entries.findValuesAsText("__typename")).containsExactly("AccountPasswordResetActivityEntry", "AccountEnablementActivityEntry", "AccountCreationActivityEntry");
		assertThat(entries.at("/2/node/account/username").asText()).isEqualTo(username);
		assertThat(entries.at("/1/node/enabled").asBoolean()).isFalse();
		// findValuesAsText collects every username in document order. The modifiedBy of the reset
		// and of the disabling are the administrator, and the creation entry's account is the
		// account itself, which gives [admin, admin, account].
		assertThat(entries.findValuesAsText("username")).containsExactly(adminName, adminName, username);
	}

	@Test
	void theChangesMadeToAnAccountReachTheHandlersOfActivityEvents() throws Exception {
		PerseusHttp admin = new PerseusHttp(this.port, newAdmin(this.context), PASSWORD);
		String username = unique("acc");
		mutate(admin, "createAccount", Map.of("id", UUID.randomUUID(), "username", username, "password", PASSWORD, "passwordConfirmation", PASSWORD));
		mutate(admin, "editAccountEnablement", Map.of("id", UUID.randomUUID(), "username", username, "enabled", false));
		mutate(admin, "resetAccountPassword", Map.of("id", UUID.randomUUID(), "username", username, "password", "Other-Passw0rd", "passwordConfirmation", "Other-Passw0rd"));

		// Uses contains rather than containsExactly, because the list also holds events from the
		// other test and its accounts.
		assertThat(this.activityEvents.received).extracting(Object::getClass).contains(AccountCreationActivityEntryCreatedEvent.class,
				AccountEnablementActivityEntryCreatedEvent.class, AccountPasswordResetActivityEntryCreatedEvent.class);
	}
}
