/*
 * Answers ownership queries in two directions: which users own a given project, and which projects
 * the current account owns, one page at a time. Both methods read ownership links from the
 * ownership search service and follow their aggregate references to ids. They then load the
 * referenced accounts or raw projects through the matching search service and build DTOs. Each
 * method runs in a read-only transaction, so its several lookups share one transaction.
 */
package fr.brarivan.ocp.application.projectownership.services;

import fr.brarivan.ocp.application.account.dto.UserDTO;
import fr.brarivan.ocp.application.projectownership.services.api.IProjectOwnershipApplicationService;
import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.AccountIdProvider;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.ProjectOwnership;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IProjectOwnershipSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IRawProjectSearchService;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.web.application.project.dto.NatureDTO;
import org.eclipse.sirius.web.application.project.dto.ProjectDTO;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProjectOwnershipApplicationService implements IProjectOwnershipApplicationService {

	private final IProjectOwnershipSearchService projectOwnershipSearchService;

	private final IAccountSearchService accountSearchService;

	private final IRawProjectSearchService rawProjectSearchService;

	public ProjectOwnershipApplicationService(
			IProjectOwnershipSearchService projectOwnershipSearchService,
			IAccountSearchService accountSearchService,
			IRawProjectSearchService rawProjectSearchService) {
		this.projectOwnershipSearchService = Objects.requireNonNull(projectOwnershipSearchService);
		this.accountSearchService = Objects.requireNonNull(accountSearchService);
		this.rawProjectSearchService = Objects.requireNonNull(rawProjectSearchService);
	}

	@Override
	@Transactional(readOnly = true)
	public List<UserDTO> findOwnersByProjectId(String projectId) {
		// Ownership links for the project are reduced to the UUIDs of their owner accounts.
		List<UUID> accountIds = projectOwnershipSearchService.findAllByProjectId(projectId).stream()
				.map(ProjectOwnership::getOwner)
				.map(AggregateReference::getId)
				.toList();
		// Each account found becomes a UserDTO carrying only its username.
		return accountSearchService.findAllById(accountIds).stream()
				.map(account -> new UserDTO(account.getUsername()))
				.toList();
	}

	@Override
	@Transactional(readOnly = true)
	public Page<ProjectDTO> findOwnedProjects(PageRequest pageable) {
		// The result depends on the account AccountIdProvider returns for the calling context.
		Account currentAccount = AccountIdProvider.getCurrentAccount();
		List<String> ownedProjectsIds = projectOwnershipSearchService.findAllByOwnerId(currentAccount.getId()).stream()
				.map(ProjectOwnership::getProject)
				.map(AggregateReference::getId)
				.toList();

		// Returns an empty page that keeps the requested page and size and reports a total of
		// zero, so the project search is never called with an empty id list.
		if (ownedProjectsIds.isEmpty()) {
			return new PageImpl<>(List.of(), pageable, 0L);
		}

		// The raw project search applies the paging, and Page.map converts the content while
		// keeping page number, size and total; each nature is carried over by its name.
		return rawProjectSearchService.findAllById(ownedProjectsIds, pageable)
				.map(project -> {
					List<NatureDTO> natures = project.getNatures().stream()
							.map(nature -> new NatureDTO(nature.name()))
							.toList();
					return new ProjectDTO(project.getId(), project.getName(), natures);
				});
	}
}
