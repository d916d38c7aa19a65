/*
 * Looks up a project revision by id, reads the author ids recorded on it, loads the matching
 * accounts and maps each account to a UserDTO. The public method runs the lookup in a read-only
 * transaction and hands a found revision to the private overload, which does the id extraction and
 * the account mapping.
 */
package fr.brarivan.ocp.application.history.services;

import fr.brarivan.ocp.application.account.dto.UserDTO;
import fr.brarivan.ocp.application.account.services.api.IAccountMapper;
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
 * Application service to enrich the {@link ProjectRevisionAuthor} list of a {@link ProjectRevision} with {@link UserDTO}
 */
@Service
public class ProjectRevisionAuthorsApplicationService implements IProjectRevisionAuthorsApplicationService {

    private final IProjectRevisionSearchService projectRevisionSearchService;

    private final IAccountSearchService accountSearchService;

    private final IAccountMapper accountMapper;

    public ProjectRevisionAuthorsApplicationService(IProjectRevisionSearchService projectRevisionSearchService, IAccountSearchService accountSearchService,
            IAccountMapper accountMapper) {
        this.projectRevisionSearchService = Objects.requireNonNull(projectRevisionSearchService);
        this.accountSearchService = Objects.requireNonNull(accountSearchService);
        this.accountMapper = Objects.requireNonNull(accountMapper);
    }

    @Override
    @Transactional(readOnly = true)
    public List<UserDTO> getRevisionAuthors(UUID projectRevisionId) {
        // An unknown revision id is not an error: the empty Optional falls through to List.of(),
        // an unmodifiable empty list.
        return this.projectRevisionSearchService.findById(projectRevisionId)
                .map(this::getRevisionAuthors)
                .orElse(List.of());
    }

    private List<UserDTO> getRevisionAuthors(ProjectRevision revision) {
        // Only the authorId of each ProjectRevisionAuthor is kept. The returned list holds
        // whatever accounts findAllById yields for these ids, each converted by the account
        // mapper, and toList() makes it unmodifiable.
        List<UUID> accountIds = revision.getRevisionAuthors()
                .stream()
                .map(ProjectRevisionAuthor::authorId)
                .toList();
        return this.accountSearchService
                .findAllById(accountIds)
                .stream()
                .map(this.accountMapper::toUserDTO)
                .toList();
    }
}
