package fr.brarivan.ocp.application.projectownership;

import static fr.brarivan.ocp.OcpTests.arguments;
import static fr.brarivan.ocp.OcpTests.input;
import static fr.brarivan.ocp.OcpTests.newAccount;
import static fr.brarivan.ocp.OcpTests.newProject;
import static fr.brarivan.ocp.OcpTests.signIn;
import static fr.brarivan.ocp.OcpTests.source;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.catchThrowable;

import fr.brarivan.ocp.application.account.dto.UserDTO;
import fr.brarivan.ocp.application.admin.controllers.MutationTransferOwnershipDataFetcher;
import fr.brarivan.ocp.application.projectownership.controllers.ProjectOwnersDataFetcher;
import fr.brarivan.ocp.application.projectrole.controllers.ViewerProjectRolesDataFetcher;
import fr.brarivan.ocp.application.projectrole.dto.ProjectRoleDTO;
import fr.brarivan.ocp.application.projectvisibility.controllers.MutationEditProjectVisibilityDataFetcher;
import fr.brarivan.ocp.application.projectvisibility.controllers.ProjectIsPrivateDataFetcher;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.perseus.server.app.PerseusTestApplication;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.SuccessPayload;
import org.eclipse.sirius.web.application.project.dto.ProjectDTO;
import org.eclipse.sirius.web.domain.boundedcontexts.project.Project;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ActiveProfiles;

/**
 * Job: the owner of a new (private) project reads its owners and visibility, makes it public (another account may
 * not), reads the project roles; the server administrator transfers the owner's projects to another account.
 */
@SpringBootTest(classes = PerseusTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("dev")
class ProjectOwnershipTest {

	@Autowired
	private ApplicationContext context;

	@Autowired
	private IAccountSearchService accountSearchService;

	@Autowired
	private ProjectOwnersDataFetcher owners;

	@Autowired
	private ProjectIsPrivateDataFetcher isPrivate;

	@Autowired
	private MutationEditProjectVisibilityDataFetcher editProjectVisibility;

	@Autowired
	private ViewerProjectRolesDataFetcher projectRoles;

	@Autowired
	private MutationTransferOwnershipDataFetcher transferOwnership;

	@AfterEach
	void signOut() {
		SecurityContextHolder.clearContext();
	}

	@Test
	void readsAndEditsOwnershipAndVisibility() throws Exception {
		signIn(this.accountSearchService, "admin", "Server Admin");
		String owner = newAccount(this.context, "Administrator");
		String other = newAccount(this.context, null);

		signIn(this.accountSearchService, owner);
		Project project = newProject(this.context, owner);
		ProjectDTO projectDTO = new ProjectDTO(project.getId(), project.getName(), List.of());
		assertThat(this.owners.get(source(projectDTO))).singleElement().isInstanceOf(UserDTO.class).extracting("username").isEqualTo(owner);
		assertThat(this.isPrivate.get(source(projectDTO))).isTrue();
		assertThat(this.projectRoles.get(arguments(Map.of()))).extracting(ProjectRoleDTO::name).contains("READ", "WRITE", "ADMIN");

		signIn(this.accountSearchService, other);
		// refused: an error payload or the access denial, depending on the exception wrapper in place
		Throwable refusal = catchThrowable(() -> assertThat(this.editProjectVisibility.get(input(Map.of("id", UUID.randomUUID(), "projectId", project.getId(), "isPrivate", false))))
				.isNotInstanceOf(SuccessPayload.class));
		assertThat(refusal).satisfiesAnyOf(thrown -> assertThat(thrown).isNull(), thrown -> assertThat(thrown).isInstanceOf(AccessDeniedException.class));
		signIn(this.accountSearchService, owner);
		assertThat(this.isPrivate.get(source(projectDTO))).isTrue();
		assertThat(this.editProjectVisibility.get(input(Map.of("id", UUID.randomUUID(), "projectId", project.getId(), "isPrivate", false)))).isInstanceOf(SuccessPayload.class);
		assertThat(this.isPrivate.get(source(projectDTO))).isFalse();

		signIn(this.accountSearchService, "admin", "Server Admin");
		assertThat(this.transferOwnership.get(input(Map.of("id", UUID.randomUUID(), "currentOwner", owner, "newOwner", other)))).isInstanceOf(SuccessPayload.class);
		assertThat(this.owners.get(source(projectDTO))).singleElement().extracting("username").isEqualTo(other);
	}
}
