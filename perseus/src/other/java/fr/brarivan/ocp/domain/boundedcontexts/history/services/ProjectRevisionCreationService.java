/*
 * Records a new revision of a project for an authoring account, or replaces the project's current
 * revision when that revision is not yet saved and came from the same root cause. The author name
 * is resolved to an account first. The root of the cause chain then supplies both the revision's
 * default name and the key for deciding whether to amend. Both paths end in createProjectRevision,
 * which builds the revision with that account as its only author and saves it.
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
        // The result starts as the not-found Failure, so an unknown author name returns it without
        // touching any revision.
        IResult<ProjectRevision> result = new Failure<>(this.messageService.notFound());
        Optional<Account> optionalAccount = accountRepository.findByUsername(authorName);

        if (optionalAccount.isPresent()) {
            Account account = optionalAccount.get();
            // The repository returns the project's revision with the latest created_on, if any.
            Optional<ProjectRevision> optionalCurrentRevision = this.projectRevisionRepository.findCurrentRevision(projectId);

            // Nested causes are walked up to the top one, so steps chained from one initial cause
            // share one default name and one amend key.
            ICause rootCause = getRootCause(cause);
            String name = getDefaultRevisionName(rootCause);

            if (optionalCurrentRevision.isPresent() && shouldAmend(optionalCurrentRevision.get(), rootCause)) {
                // Replace the current revision while keeping its identifier
                var revisionId = optionalCurrentRevision.get().getId();
                // The old row is removed before the replacement is saved under the same id, so the
                // save does not meet an existing revision with that id.
                projectRevisionRepository.deleteById(revisionId);
                result = createProjectRevision(cause, account, createdOn, revisionId, projectId, name);
            } else {
                result = createProjectRevision(cause, account, createdOn, UUID.randomUUID(), projectId, name);
            }
        }

        return result;
    }

    private String getDefaultRevisionName(ICause cause) {
        // For example, a cause class named RenameProjectInput loses its Input suffix to give
        // RenameProject. The regex then puts a space at each lower-to-upper boundary, giving
        // Rename Project.
        String name = cause.getClass().getSimpleName();
        if (name.endsWith("Input")) {
            name = name.substring(0, name.length() - "Input".length());
        }
        return name.replaceAll("(\\p{Lower})(\\p{Upper})", "$1 $2");
    }

    private boolean shouldAmend(ProjectRevision revision, ICause cause) {
        // Amends only a revision that is not saved yet and whose recorded cause id equals the root
        // cause id; a null causedBy never matches.
        return !revision.isSaved() && revision.getCausedBy() != null && Objects.equals(revision.getCausedBy(), cause.id());
    }

    private ICause getRootCause(ICause cause) {
        // Recursion stops at the first cause that has no parent.
        if (cause.causedBy() == null) {
            return cause;
        }
        return getRootCause(cause.causedBy());
    }

    private IResult<ProjectRevision> createProjectRevision(ICause cause, Account account, Instant createdOn, UUID revisionId, String projectId, String name) {
        final ProjectRevision newRevision = ProjectRevision.newProjectRevision(revisionId).projectId(projectId).createdOn(createdOn).revisionAuthors(Set.of(new ProjectRevisionAuthor(account.getId()))).name(name)
                .build(cause);
        this.projectRevisionRepository.save(newRevision);
        return new Success<>(newRevision);
    }

}
