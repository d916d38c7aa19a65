package fr.brarivan.ocp.application.capabilities;

import static fr.brarivan.ocp.OcpTests.arguments;
import static fr.brarivan.ocp.OcpTests.newAccount;
import static fr.brarivan.ocp.OcpTests.newProject;
import static fr.brarivan.ocp.OcpTests.signIn;
import static org.assertj.core.api.Assertions.assertThat;

import fr.brarivan.ocp.application.capabilities.controllers.AccountsCapabilitiesCanCreateDataFetcher;
import fr.brarivan.ocp.application.capabilities.controllers.LicensesCapabilitiesCanListDataFetcher;
import fr.brarivan.ocp.application.capabilities.controllers.LicensesCapabilitiesCanRegisterDataFetcher;
import fr.brarivan.ocp.application.capabilities.controllers.OrganizationsCapabilitiesCanCreateDataFetcher;
import fr.brarivan.ocp.application.capabilities.controllers.OrganizationsCapabilitiesCanListDataFetcher;
import fr.brarivan.ocp.application.capabilities.controllers.ProjectCapabilitiesCanCreateWebhookDataFetcher;
import fr.brarivan.ocp.application.capabilities.controllers.TeamsCapabilitiesCanCreateDataFetcher;
import fr.brarivan.ocp.application.capabilities.controllers.TeamsCapabilitiesCanListDataFetcher;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.perseus.server.app.PerseusTestApplication;

import graphql.schema.DataFetchingEnvironment;
import graphql.schema.DataFetchingEnvironmentImpl;

import java.util.List;
import java.util.Map;

import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ActiveProfiles;

/**
 * Job: what the viewer may do follows its server role (and, on a project, its ownership): the server administrator
 * manages licences but not teams, an administrator manages organizations and teams, an account without a role
 * nothing; account creation stays off while the setting is off.
 */
@SpringBootTest(classes = PerseusTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("dev")
class ViewerCapabilitiesTest {

	@Autowired
	private ApplicationContext context;

	@Autowired
	private IAccountSearchService accountSearchService;

	@Autowired
	private AccountsCapabilitiesCanCreateDataFetcher canCreateAccounts;

	@Autowired
	private LicensesCapabilitiesCanListDataFetcher canListLicenses;

	@Autowired
	private LicensesCapabilitiesCanRegisterDataFetcher canRegisterLicenses;

	@Autowired
	private OrganizationsCapabilitiesCanCreateDataFetcher canCreateOrganizations;

	@Autowired
	private OrganizationsCapabilitiesCanListDataFetcher canListOrganizations;

	@Autowired
	private TeamsCapabilitiesCanCreateDataFetcher canCreateTeams;

	@Autowired
	private TeamsCapabilitiesCanListDataFetcher canListTeams;

	@Autowired
	private ProjectCapabilitiesCanCreateWebhookDataFetcher canCreateWebhook;

	@AfterEach
	void signOut() {
		SecurityContextHolder.clearContext();
	}

	@Test
	void capabilitiesFollowTheViewersRoleAndOwnership() throws Exception {
		signIn(this.accountSearchService, "admin", "Server Admin");
		String administrator = newAccount(this.context, "Administrator");
		String nobody = newAccount(this.context, null);
		assertThat(this.all(this.canListLicenses, this.canRegisterLicenses)).containsOnly(true);
		assertThat(this.all(this.canCreateTeams, this.canCreateAccounts)).containsOnly(false);

		signIn(this.accountSearchService, administrator);
		assertThat(this.all(this.canCreateOrganizations, this.canListOrganizations, this.canCreateTeams, this.canListTeams)).containsOnly(true);
		assertThat(this.all(this.canListLicenses, this.canRegisterLicenses)).containsOnly(false);
		Project project = newProject(this.context, administrator);
		DataFetchingEnvironment onProject = DataFetchingEnvironmentImpl.newDataFetchingEnvironment().localContext(Map.of("projectId", project.getId())).build();
		assertThat(this.canCreateWebhook.get(onProject)).isTrue();

		signIn(this.accountSearchService, nobody);
		assertThat(this.all(this.canCreateOrganizations, this.canListOrganizations, this.canCreateTeams, this.canListTeams, this.canListLicenses)).containsOnly(false);
		assertThat(this.canCreateWebhook.get(onProject)).isFalse();
	}

	@SafeVarargs
	private List<Boolean> all(IDataFetcherWithFieldCoordinates<Boolean>... dataFetchers) throws Exception {
		var values = new java.util.ArrayList<Boolean>();
		for (var dataFetcher : dataFetchers) {
			values.add(dataFetcher.get(arguments(Map.of())));
		}
		return values;
	}
}
