package fr.brarivan.ocp.application.organization;

import static fr.brarivan.ocp.OcpTests.arguments;
import static fr.brarivan.ocp.OcpTests.input;
import static fr.brarivan.ocp.OcpTests.newAccount;
import static fr.brarivan.ocp.OcpTests.signIn;
import static fr.brarivan.ocp.OcpTests.unique;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import fr.brarivan.ocp.application.organization.controllers.MutationCreateOrganizationDataFetcher;
import fr.brarivan.ocp.application.organization.controllers.MutationDeleteOrganizationDataFetcher;
import fr.brarivan.ocp.application.organization.controllers.MutationEditOrganizationRoleDataFetcher;
import fr.brarivan.ocp.application.organization.controllers.MutationInviteOrganizationMembersDataFetcher;
import fr.brarivan.ocp.application.organization.controllers.MutationRemoveOrganizationMemberDataFetcher;
import fr.brarivan.ocp.application.organization.controllers.ViewerOrganizationDataFetcher;
import fr.brarivan.ocp.application.organization.dto.CreateOrganizationSuccessPayload;
import fr.brarivan.ocp.application.organization.dto.OrganizationDTO;
import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.OrganizationMembership;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IOrganizationSearchService;
import fr.brarivan.perseus.server.app.PerseusTestApplication;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.SuccessPayload;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ActiveProfiles;

/**
 * Job: an administrator creates an organization (becoming its admin), invites a member, makes it an admin and back,
 * removes it and deletes the organization; a name already taken is refused and a removed member may not delete it.
 */
@SpringBootTest(classes = PerseusTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("dev")
class OrganizationsTest {

	@Autowired
	private ApplicationContext context;

	@Autowired
	private IAccountSearchService accountSearchService;

	@Autowired
	private IOrganizationSearchService organizationSearchService;

	@Autowired
	private MutationCreateOrganizationDataFetcher createOrganization;

	@Autowired
	private MutationInviteOrganizationMembersDataFetcher inviteMembers;

	@Autowired
	private MutationEditOrganizationRoleDataFetcher editRole;

	@Autowired
	private MutationRemoveOrganizationMemberDataFetcher removeMember;

	@Autowired
	private MutationDeleteOrganizationDataFetcher deleteOrganization;

	@Autowired
	private ViewerOrganizationDataFetcher organization;

	@AfterEach
	void signOut() {
		SecurityContextHolder.clearContext();
	}

	@Test
	void createsStaffsAndDeletesAnOrganization() throws Exception {
		signIn(this.accountSearchService, "admin", "Server Admin");
		String owner = newAccount(this.context, "Administrator");
		String memberName = newAccount(this.context, null);
		Account member = this.accountSearchService.findByUsername(memberName).orElseThrow();

		signIn(this.accountSearchService, owner);
		String name = unique("org");
		var created = this.createOrganization.get(input(Map.of("id", UUID.randomUUID(), "name", name)));
		assertThat(((CreateOrganizationSuccessPayload) created).organization().name()).isEqualTo(name);
		assertThat(this.createOrganization.get(input(Map.of("id", UUID.randomUUID(), "name", name)))).isInstanceOf(ErrorPayload.class);
		OrganizationDTO found = this.organization.get(arguments(Map.of("name", name))).getData();
		assertThat(found.name()).isEqualTo(name);

		assertThat(this.inviteMembers.get(input(Map.of("id", UUID.randomUUID(), "organizationName", name, "usernames", List.of(memberName))))).isInstanceOf(SuccessPayload.class);
		assertThat(this.roleOf(name, member)).isEqualTo(OrganizationMembership.MEMBER_MEMBERSHIP_ROLE);
		assertThat(this.editRole.get(input(Map.of("id", UUID.randomUUID(), "organizationName", name, "username", memberName, "newRole", "admin")))).isInstanceOf(SuccessPayload.class);
		assertThat(this.roleOf(name, member)).isEqualTo(OrganizationMembership.ADMIN_MEMBERSHIP_ROLE);
		assertThat(this.editRole.get(input(Map.of("id", UUID.randomUUID(), "organizationName", name, "username", memberName, "newRole", "member")))).isInstanceOf(SuccessPayload.class);
		assertThat(this.removeMember.get(input(Map.of("id", UUID.randomUUID(), "organizationName", name, "username", memberName)))).isInstanceOf(SuccessPayload.class);
		assertThat(this.organizationSearchService.findByName(name).orElseThrow().getMemberships()).extracting(membership -> membership.member().getId()).doesNotContain(member.getId());

		signIn(this.accountSearchService, memberName);
		assertThatThrownBy(() -> this.deleteOrganization.get(input(Map.of("id", UUID.randomUUID(), "organizationName", name)))).isInstanceOf(AccessDeniedException.class);

		signIn(this.accountSearchService, owner);
		assertThat(this.deleteOrganization.get(input(Map.of("id", UUID.randomUUID(), "organizationName", name)))).isInstanceOf(SuccessPayload.class);
		assertThat(this.organizationSearchService.findByName(name)).isEmpty();
	}

	private String roleOf(String organizationName, Account account) {
		return this.organizationSearchService.findByName(organizationName).orElseThrow().getMemberships().stream()
				.filter(membership -> membership.member().getId().equals(account.getId()))
				.map(OrganizationMembership::role)
				.findFirst().orElseThrow();
	}
}
