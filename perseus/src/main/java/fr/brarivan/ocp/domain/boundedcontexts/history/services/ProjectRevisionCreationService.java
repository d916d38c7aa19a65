/*
 * Records a project revision for an author, either as a new revision or by replacing the current
 * one. createOrAmendProjectRevision resolves the account by username, follows the cause chain to
 * its root, and names the revision after the root's class. It amends the current revision when
 * shouldAmend accepts it and otherwise adds one under a random id. createProjectRevision then
 * builds and saves the entity.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history.services;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.repositories.IAccountRepository;
import fr.brarivan.ocp.domain.boundedcontexts.history.ProjectRevision;
import fr.brarivan.ocp.domain.boundedcontexts.history.ProjectRevisionAuthor;
import fr.brarivan.ocp.domain.boundedcontexts.history.repositories.IProjectRevisionRepository;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.IProjectRevisionCreationService;
import fr.brarivan.ocp.domain.services.api.IOCPMessageService;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.stereotype.Service;

/**
 * Used to create or edit a {@link ProjectRevision}.
 *
 */
@Service
public class ProjectRevisionCreationService implements IProjectRevisionCreationService {

    private final IProjectRevisionRepository projectRevisionRepository;
    private final IAccountRepository accountRepository;
    private final IOCPMessageService messageService;

    public ProjectRevisionCreationService(IProjectRevisionRepository projectRevisionRepository, IAccountRepository accountRepository, IOCPMessageService messageService) {
        this.projectRevisionRepository = Objects.requireNonNull(projectRevisionRepository);
        this.accountRepository = Objects.requireNonNull(accountRepository);
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    public IResult<ProjectRevision> createOrAmendProjectRevision(ICause cause, Instant createdOn, String projectId, String authorName) {
        // Starts as the not-found Failure, so an unknown username returns it without reading or
        // writing any revision.
        IResult<ProjectRevision> result = new Failure<>(this.messageService.notFound());
        Optional<Account> optionalAccount = this.accountRepository.findByUsername(authorName);
        if (optionalAccount.isPresent()) {
            Account account = optionalAccount.get();
            Optional<ProjectRevision> optionalCurrentRevision = this.projectRevisionRepository.findCurrentRevision(projectId);
            // The root is used for the name and the amend test. The original cause, not the root,
            // is still the one passed to build.
            ICause rootCause = this.getRootCause(cause);
            String name = this.getDefaultRevisionName(rootCause);
            // Amending keeps the old id: the row is deleted, then a new revision is saved under
            // the same id. The new author, time and name replace the old values rather than being
            // merged with them.
            if (optionalCurrentRevision.isPresent() && this.shouldAmend(optionalCurrentRevision.get(), rootCause)) {
                UUID revisionId = optionalCurrentRevision.get().getId();
                this.projectRevisionRepository.deleteById(revisionId);
                result = this.createProjectRevision(cause, account, createdOn, revisionId, projectId, name);
            } else {
                // No current revision, or one that should not be amended, leads to a fresh
                // revision with a random UUID.
                result = this.createProjectRevision(cause, account, createdOn, UUID.randomUUID(), projectId, name);
            }
        }
        return result;
    }

    /**
     * Turns the cause's class name into a label: a trailing Input is dropped and a space is put
     * between each lower-case letter and the upper-case letter after it. RenameProjectInput gives
     * Rename Project, while CreateHTMLDiagramInput gives Create HTMLDiagram, because runs of
     * capitals are not split.
     */
    private String getDefaultRevisionName(ICause cause) {
        String name = cause.getClass().getSimpleName();

        if (name.endsWith("Input")) {
            name = name.substring(0, name.length() - "Input".length());
        }

        return name.replaceAll("(\\p{Lower})(\\p{Upper})", "$1 $2");
    }

    /**
     * Only an unsaved revision whose recorded causedBy equals the root cause's id is amended. The
     * null check means a revision without a recorded cause is never amended.
     */
    private boolean shouldAmend(ProjectRevision revision, ICause cause) {
        return !revision.isSaved() && revision.getCausedBy() != null && Objects.equals(revision.getCausedBy(), cause.id());
    }

    /**
     * Recurses through causedBy until it reaches a cause with no parent, adding one stack frame
     * per link in the chain.
     */
    private ICause getRootCause(ICause cause) {
        if (cause.causedBy() == null) {
            return cause;
        }

        return this.getRootCause(cause.causedBy());
    }

    /**
     * The author set holds just the given account's id. The saved instance is also the value
     * returned in the Success.
     */
    private IResult<ProjectRevision> createProjectRevision(ICause cause, Account account, Instant createdOn, UUID revisionId, String projectId, String name) {
        ProjectRevision newRevision = ProjectRevision.newProjectRevision(revisionId)
                .projectId(projectId)
                .createdOn(createdOn)
                .revisionAuthors(Set.of(new ProjectRevisionAuthor(account.getId())))
                .name(name)
                .build(cause);

        this.projectRevisionRepository.save(newRevision);
        return new Success<>(newRevision);
    }
}
