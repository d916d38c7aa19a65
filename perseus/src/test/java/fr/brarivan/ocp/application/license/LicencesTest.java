package fr.brarivan.ocp.application.license;

import static fr.brarivan.ocp.OcpTests.arguments;
import static fr.brarivan.ocp.OcpTests.input;
import static fr.brarivan.ocp.OcpTests.newAccount;
import static fr.brarivan.ocp.OcpTests.newLicense;
import static fr.brarivan.ocp.OcpTests.signIn;
import static fr.brarivan.ocp.OcpTests.source;
import static org.assertj.core.api.Assertions.assertThat;

import fr.brarivan.ocp.application.account.dto.AccountDTO;
import fr.brarivan.ocp.application.license.controllers.AdminLicenseDataFetcher;
import fr.brarivan.ocp.application.license.controllers.AdminLicensesDataFetcher;
import fr.brarivan.ocp.application.license.controllers.LicenseTokenEntriesDataFetcher;
import fr.brarivan.ocp.application.license.controllers.MutationAssignTokenDataFetcher;
import fr.brarivan.ocp.application.license.controllers.MutationDeleteLicenseDataFetcher;
import fr.brarivan.ocp.application.license.controllers.MutationRegisterLicenseDataFetcher;
import fr.brarivan.ocp.application.license.controllers.MutationRevokeTokenDataFetcher;
import fr.brarivan.ocp.application.license.controllers.MutationTransferTokensDataFetcher;
import fr.brarivan.ocp.application.license.dto.LicenseDTO;
import fr.brarivan.ocp.application.license.dto.LicenseTokenEntryDTO;
import fr.brarivan.ocp.application.license.dto.TransferTokensSuccessPayload;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.license.License;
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
import org.springframework.context.ApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ActiveProfiles;

/**
 * Job: licences and tokens. Registering takes a licence key, and the one given here is refused by the check; the
 * licences behind it are put in the database by the test: they are listed, their tokens assigned, revoked and
 * transferred to another licence, and a licence is deleted.
 */
@SpringBootTest(classes = PerseusTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("dev")
class LicencesTest {

	@Autowired
	private ApplicationContext context;

	@Autowired
	private IAccountSearchService accountSearchService;

	@Autowired
	private MutationRegisterLicenseDataFetcher registerLicense;

	@Autowired
	private AdminLicensesDataFetcher licenses;

	@Autowired
	private AdminLicenseDataFetcher license;

	@Autowired
	private LicenseTokenEntriesDataFetcher tokenEntries;

	@Autowired
	private MutationAssignTokenDataFetcher assignToken;

	@Autowired
	private MutationRevokeTokenDataFetcher revokeToken;

	@Autowired
	private MutationTransferTokensDataFetcher transferTokens;

	@Autowired
	private MutationDeleteLicenseDataFetcher deleteLicense;

	@AfterEach
	void signOut() {
		SecurityContextHolder.clearContext();
	}

	@Test
	void registersListsAssignsRevokesTransfersAndDeletes() throws Exception {
		signIn(this.accountSearchService, "admin", "Server Admin");
		assertThat(this.registerLicense.get(input(Map.of("id", UUID.randomUUID(), "title", "Refused", "description", "a key the check refuses", "content", "not-a-licence-key"))))
				.isInstanceOf(ErrorPayload.class);

		String username = newAccount(this.context, null);
		License source = newLicense(this.context, "Contributor", 2);
		License target = newLicense(this.context, "Contributor", 2);
		assertThat(this.licenses.get(arguments(Map.of("page", 0, "limit", 10000))).getEdges()).extracting(Edge::getNode).extracting(LicenseDTO::id)
				.contains(source.getId(), target.getId());
		LicenseDTO sourceDTO = this.license.get(arguments(Map.of("licenseId", source.getId().toString())));
		UUID tokenId = this.entry(sourceDTO).id();

		assertThat(this.assignToken.get(input(Map.of("id", UUID.randomUUID(), "tokenId", tokenId, "username", username)))).isInstanceOf(SuccessPayload.class);
		assertThat(this.entry(sourceDTO).assignedTo()).extracting(AccountDTO::username).containsExactly(username);
		assertThat(this.entry(sourceDTO).unassignedTokenCount()).isEqualTo(1);
		assertThat(this.revokeToken.get(input(Map.of("id", UUID.randomUUID(), "tokenId", tokenId, "username", username)))).isInstanceOf(SuccessPayload.class);
		assertThat(this.entry(sourceDTO).assignedTo()).isEmpty();

		this.assignToken.get(input(Map.of("id", UUID.randomUUID(), "tokenId", tokenId, "username", username)));
		var transferred = (TransferTokensSuccessPayload) this.transferTokens.get(input(Map.of("id", UUID.randomUUID(), "sourceLicenseId", source.getId(), "targetLicenseId", target.getId(), "removeReplacedTokens", true)));
		assertThat(transferred.transferred()).extracting(transfer -> transfer.account().username()).containsExactly(username);
		LicenseDTO targetDTO = this.license.get(arguments(Map.of("licenseId", target.getId().toString())));
		assertThat(this.entry(targetDTO).assignedTo()).extracting(AccountDTO::username).containsExactly(username);
		assertThat(this.entry(sourceDTO).assignedTo()).isEmpty();

		// a licence without tokens for the role takes nothing, and the account keeps its token
		License viewerOnly = newLicense(this.context, "Viewer", 2);
		var refused = (TransferTokensSuccessPayload) this.transferTokens.get(input(Map.of("id", UUID.randomUUID(), "sourceLicenseId", target.getId(), "targetLicenseId", viewerOnly.getId(), "removeReplacedTokens", true)));
		assertThat(refused.transferred()).isEmpty();
		assertThat(refused.notTransferred()).extracting(noTransfer -> noTransfer.account().username()).containsExactly(username);
		assertThat(this.entry(targetDTO).assignedTo()).extracting(AccountDTO::username).containsExactly(username);

		assertThat(this.deleteLicense.get(input(Map.of("id", UUID.randomUUID(), "licenseId", source.getId())))).isInstanceOf(SuccessPayload.class);
		assertThat(this.license.get(arguments(Map.of("licenseId", source.getId().toString())))).isNull();
	}

	private LicenseTokenEntryDTO entry(LicenseDTO license) throws Exception {
		List<LicenseTokenEntryDTO> entries = this.tokenEntries.get(source(license));
		assertThat(entries).hasSize(1);
		return entries.get(0);
	}
}
