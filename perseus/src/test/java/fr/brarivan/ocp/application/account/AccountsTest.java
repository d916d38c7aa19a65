package fr.brarivan.ocp.application.account;

import static fr.brarivan.ocp.OcpTests.arguments;
import static fr.brarivan.ocp.OcpTests.input;
import static fr.brarivan.ocp.OcpTests.signIn;
import static fr.brarivan.ocp.OcpTests.source;
import static fr.brarivan.ocp.OcpTests.unique;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import fr.brarivan.ocp.application.account.controllers.MutationCreateAccountDataFetcher;
import fr.brarivan.ocp.application.account.controllers.MutationEditAccountEnablementDataFetcher;
import fr.brarivan.ocp.application.account.controllers.MutationResetAccountPasswordDataFetcher;
import fr.brarivan.ocp.application.account.controllers.ViewerAccountDataFetcher;
import fr.brarivan.ocp.application.account.controllers.ViewerAccountsDataFetcher;
import fr.brarivan.ocp.application.account.dto.AccountDTO;
import fr.brarivan.ocp.application.activity.controllers.AccountActivityEntriesDataFetcher;
import fr.brarivan.ocp.application.activity.dto.AccountCreationActivityEntryDTO;
import fr.brarivan.ocp.application.activity.dto.AccountEnablementActivityEntryDTO;
import fr.brarivan.ocp.application.activity.dto.AccountPasswordResetActivityEntryDTO;
import fr.brarivan.ocp.application.admin.controllers.ViewerAsAdminDataFetcher;
import fr.brarivan.ocp.domain.boundedcontexts.account.PasswordCredentials;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.perseus.server.app.PerseusTestApplication;

import graphql.relay.Edge;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.SuccessPayload;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.context.ActiveProfiles;

/**
 * Job: the server administrator creates an account, disables and enables it, resets its password, finds it among the
 * accounts and reads its activity; other accounts get no admin view and may not create accounts.
 */
@SpringBootTest(classes = PerseusTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("dev")
class AccountsTest {

	@Autowired
	private MutationCreateAccountDataFetcher createAccount;

	@Autowired
	private MutationEditAccountEnablementDataFetcher editAccountEnablement;

	@Autowired
	private MutationResetAccountPasswordDataFetcher resetAccountPassword;

	@Autowired
	private ViewerAccountDataFetcher account;

	@Autowired
	private ViewerAccountsDataFetcher accounts;

	@Autowired
	private ViewerAsAdminDataFetcher asAdmin;

	@Autowired
	private AccountActivityEntriesDataFetcher activityEntries;

	@Autowired
	private IAccountSearchService accountSearchService;

	@Autowired
	private PasswordEncoder passwordEncoder;

	@AfterEach
	void signOut() {
		SecurityContextHolder.clearContext();
	}

	@Test
	void createsDisablesResetsFindsAndTracesAnAccount() throws Exception {
		signIn(this.accountSearchService, "admin", "Server Admin");
		assertThat(this.asAdmin.get(arguments(Map.of()))).isNotNull();
		String username = unique("acc");

		assertThat(this.createAccount.get(input(Map.of("id", UUID.randomUUID(), "username", username, "password", "First-Passw0rd", "passwordConfirmation", "First-Passw0rd"))))
				.isInstanceOf(SuccessPayload.class);
		assertThat(this.createAccount.get(input(Map.of("id", UUID.randomUUID(), "username", unique("acc"), "password", "a-Passw0rd", "passwordConfirmation", "another"))))
				.isInstanceOf(ErrorPayload.class);

		assertThat(this.editAccountEnablement.get(input(Map.of("id", UUID.randomUUID(), "username", username, "enabled", false)))).isInstanceOf(SuccessPayload.class);
		AccountDTO disabled = this.account.get(arguments(Map.of("username", username)));
		assertThat(disabled.enabled()).isFalse();
		assertThat(this.editAccountEnablement.get(input(Map.of("id", UUID.randomUUID(), "username", username, "enabled", true)))).isInstanceOf(SuccessPayload.class);

		assertThat(this.resetAccountPassword.get(input(Map.of("id", UUID.randomUUID(), "username", username, "password", "Second-Passw0rd", "passwordConfirmation", "Second-Passw0rd"))))
				.isInstanceOf(SuccessPayload.class);
		assertThat(this.accountSearchService.findByUsername(username).orElseThrow().getPasswordCredentials())
				.filteredOn(PasswordCredentials::isActive)
				.singleElement()
				.satisfies(credentials -> assertThat(this.passwordEncoder.matches("Second-Passw0rd", credentials.getPassword())).isTrue());

		var found = this.accounts.get(arguments(Map.of("first", 5, "filter", Map.of("name", username))));
		assertThat(found.getEdges()).extracting(Edge::getNode).extracting(AccountDTO::username).containsExactly(username);

		AccountDTO created = this.account.get(arguments(Map.of("username", username)));
		assertThat(created.enabled()).isTrue();
		assertThat(this.activityEntries.get(source(created)).getEdges()).extracting(Edge::getNode)
				.hasAtLeastOneElementOfType(AccountCreationActivityEntryDTO.class)
				.hasAtLeastOneElementOfType(AccountEnablementActivityEntryDTO.class)
				.hasAtLeastOneElementOfType(AccountPasswordResetActivityEntryDTO.class);

		signIn(this.accountSearchService, username);
		assertThat(this.asAdmin.get(arguments(Map.of()))).isNull();
		assertThatThrownBy(() -> this.createAccount.get(input(Map.of("id", UUID.randomUUID(), "username", unique("acc"), "password", "x-Passw0rd", "passwordConfirmation", "x-Passw0rd"))))
				.isInstanceOf(AccessDeniedException.class);
	}

	@Test
	void pagesThroughTheAccountsByUsername() throws Exception {
		signIn(this.accountSearchService, "admin", "Server Admin");
		String prefix = unique("page");
		for (String suffix : List.of("a", "b", "c")) {
			this.createAccount.get(input(Map.of("id", UUID.randomUUID(), "username", prefix + suffix, "password", "Page-Passw0rd", "passwordConfirmation", "Page-Passw0rd")));
		}
		Map<String, Object> filter = Map.of("name", prefix);

		var first = this.accounts.get(arguments(Map.of("first", 2, "filter", filter)));
		assertThat(first.getEdges()).extracting(Edge::getNode).extracting(AccountDTO::username).containsExactly(prefix + "a", prefix + "b");
		assertThat(first.getPageInfo().isHasNextPage()).isTrue();
		assertThat(first.getPageInfo().isHasPreviousPage()).isFalse();

		var second = this.accounts.get(arguments(Map.of("first", 2, "after", first.getPageInfo().getEndCursor().getValue(), "filter", filter)));
		assertThat(second.getEdges()).extracting(Edge::getNode).extracting(AccountDTO::username).containsExactly(prefix + "c");
		assertThat(second.getPageInfo().isHasNextPage()).isFalse();
		assertThat(second.getPageInfo().isHasPreviousPage()).isTrue();

		var back = this.accounts.get(arguments(Map.of("last", 2, "before", second.getPageInfo().getStartCursor().getValue(), "filter", filter)));
		assertThat(back.getEdges()).extracting(Edge::getNode).extracting(AccountDTO::username).containsExactly(prefix + "a", prefix + "b");
		assertThat(back.getPageInfo().isHasPreviousPage()).isFalse();
	}
}
