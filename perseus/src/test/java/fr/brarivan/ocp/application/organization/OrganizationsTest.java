/*
 * Runs an organization's whole life through GraphQL. The owner is an Administrator account and the
 * member has no role; both are created through the application context while the server admin is
 * signed in. Results are read back either over HTTP or straight from the organization search
 * service, which shows the stored memberships. The steps depend on order: the member must be
 * invited before its role changes, and must be removed before its delete attempt is refused.
 */
package fr.brarivan.ocp.application.organization;

import static fr.brarivan.ocp.OcpTests.PASSWORD;
import static fr.brarivan.ocp.OcpTests.mutate;
import static fr.brarivan.ocp.OcpTests.newAccount;
import static fr.brarivan.ocp.OcpTests.query;
import static fr.brarivan.ocp.OcpTests.signIn;
import static fr.brarivan.ocp.OcpTests.unique;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.OrganizationMembership;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IOrganizationSearchService;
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
 * An administrator creates an organization (becoming its admin), invites a member, makes it an admin and back,
 * removes it and deletes the organization; a name already taken is refused and a removed member may not delete it.
 */
@SpringBootTest(classes = PerseusTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("dev")
class OrganizationsTest {

	@LocalServerPort
	private int port;

	@Autowired
	private ApplicationContext context;

	@Autowired
	private IAccountSearchService accountSearchService;

	@Autowired
	private IOrganizationSearchService organizationSearchService;

	@Test
	void createsStaffsAndDeletesAnOrganization() throws Exception {
		signIn(this.accountSearchService, "admin", "Server Admin");
		String ownerName = newAccount(this.context, "Administrator");
		String memberName = newAccount(this.context, null);
		SecurityContextHolder.clearContext();
		// Loaded after the context is cleared; only its id is used, to pick its membership out of
		// the stored organization.
		Account member = this.accountSearchService.findByUsername(memberName).orElseThrow();
		PerseusHttp owner = new PerseusHttp(this.port, ownerName, PASSWORD);

		// unique gives a fresh name, so the duplicate refusal below comes only from this test's
		// own first create.
		String name = unique("org");
		assertThat(mutate(owner, "createOrganization", Map.of("id", UUID.randomUUID(), "name", name), "... on CreateOrganizationSuccessPayload { organization { name } }").at("/organization/name").asText())
				.isEqualTo(name);
		// The same name a second time answers an ErrorPayload instead of throwing.
		assertThat(mutate(owner, "createOrganization", Map.of("id", UUID.randomUUID(), "name", name)).get("__typename").asText()).isEqualTo("ErrorPayload");
		assertThat(query(owner, "query($name: String) { viewer { organization(name: $name) { name } } }", Map.of("name", name)).at("/viewer/organization/name").asText()).isEqualTo(name);
		// A name with no organization gives a JSON null for viewer.organization rather than an
		// error.
		assertThat(query(owner, "query($name: String) { viewer { organization(name: $name) { name } } }", Map.of("name", unique("org"))).at("/viewer/organization").isNull()).isTrue();

		assertThat(mutate(owner, "inviteOrganizationMembers", Map.of("id", UUID.randomUUID(), "organizationName", name, "usernames", List.of(memberName))).get("__typename").asText())
				.isEqualTo("SuccessPayload");
		assertThat(this.roleOf(name, member)).isEqualTo(OrganizationMembership.MEMBER_MEMBERSHIP_ROLE);
		// Roles go in as the strings "admin" and "member" and are read back as the
		// OrganizationMembership constants.
		assertThat(this.editRole(owner, name, memberName, "admin")).isEqualTo("SuccessPayload");
		assertThat(this.roleOf(name, member)).isEqualTo(OrganizationMembership.ADMIN_MEMBERSHIP_ROLE);
		assertThat(this.editRole(owner, name, memberName, "member")).isEqualTo("SuccessPayload");
		assertThat(mutate(owner, "removeOrganizationMember", Map.of("id", UUID.randomUUID(), "organizationName", name, "username", memberName)).get("__typename").asText())
				.isEqualTo("SuccessPayload");
		// Removal is checked against the stored memberships by account id, not through the API.
		assertThat(this.organizationSearchService.findByName(name).orElseThrow().getMemberships()).extracting(membership -> membership.member().getId()).doesNotContain(member.getId());

		Map<String, Object> delete = Map.of("id", UUID.randomUUID(), "organizationName", name);
		// An account that is not a member is refused at the transport level: mutate throws with
		// FORBIDDEN in the message instead of returning an ErrorPayload. The owner then sends the
		// same map, with the same id.
		assertThatThrownBy(() -> mutate(new PerseusHttp(this.port, memberName, PASSWORD), "deleteOrganization", delete)).hasMessageContaining("FORBIDDEN");
		assertThat(mutate(owner, "deleteOrganization", delete).get("__typename").asText()).isEqualTo("SuccessPayload");
		assertThat(this.organizationSearchService.findByName(name)).isEmpty();
	}

	private String editRole(PerseusHttp owner, String organizationName, String username, String newRole) throws Exception {
		return mutate(owner, "editOrganizationRole", Map.of("id", UUID.randomUUID(), "organizationName", organizationName, "username", username, "newRole", newRole)).get("__typename").asText();
	}

	/**
	 * Reads the role from the stored organization; orElseThrow throws NoSuchElementException, and
	 * so fails the test, when either the organization or this account's membership is missing.
	 */
	private String roleOf(String organizationName, Account account) {
		return this.organizationSearchService.findByName(organizationName).orElseThrow().getMemberships().stream()
				.filter(membership -> membership.member().getId().equals(account.getId()))
				.map(OrganizationMembership::role)
				.findFirst().orElseThrow();
	}
}
