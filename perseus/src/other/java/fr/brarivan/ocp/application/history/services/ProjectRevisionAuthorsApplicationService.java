/*
 * Resolves the user names of a revision's authors. The public method loads the revision by id and
 * hands it to the private overload. That overload collects the author account ids and fetches the
 * matching accounts in one batch. Each account becomes a UserDTO holding only its username.
 */
package fr.brarivan.ocp.application.history.services;

import fr.brarivan.ocp.application.account.dto.UserDTO;
import fr.brarivan.ocp.application.history.services.api.IProjectRevisionAuthorsApplicationService;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.history.ProjectRevision;
import fr.brarivan.ocp.domain.boundedcontexts.history.ProjectRevisionAuthor;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.IProjectRevisionSearchService;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service implementation of {@link IProjectRevisionAuthorsApplicationService}.
 *
 */
@Service
public class ProjectRevisionAuthorsApplicationService implements IProjectRevisionAuthorsApplicationService {

    private final IProjectRevisionSearchService projectRevisionSearchService;

    private final IAccountSearchService accountSearchService;

    public ProjectRevisionAuthorsApplicationService(IProjectRevisionSearchService projectRevisionSearchService, IAccountSearchService accountSearchService) {
        this.projectRevisionSearchService = Objects.requireNonNull(projectRevisionSearchService);
        this.accountSearchService = Objects.requireNonNull(accountSearchService);
    }

    @Override
    @Transactional(readOnly = true)
    public List<UserDTO> getRevisionAuthors(UUID projectRevisionId) {
        // An unknown revision id yields an empty list rather than an error.
        return this.projectRevisionSearchService.findById(projectRevisionId)
                .map(this::getRevisionAuthors)
                .orElse(List.of());
    }

    private List<UserDTO> getRevisionAuthors(ProjectRevision revision) {
        // The author ids are collected in the revision's order, including any duplicates, and
        // passed to the account lookup unchanged.
        var accountIds = revision.getRevisionAuthors().stream()
                .map(ProjectRevisionAuthor::authorId)
                .toList();

        // The DTOs follow whatever accounts findAllById returns. Their number and order therefore
        // depend on that lookup rather than directly on the revision's author list.
        return this.accountSearchService.findAllById(accountIds).stream()
                .map(account -> new UserDTO(account.getUsername()))
                .toList();
    }
}
