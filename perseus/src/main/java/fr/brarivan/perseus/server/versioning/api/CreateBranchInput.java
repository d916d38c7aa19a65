/*
 * Carries a request to create a branch: a trimmed, non-blank title and an optional commit to start
 * from, together with the request id and its cause. Instances come only from forId(...) and the
 * Builder. build() hands the collected values to the private constructor, which checks them again,
 * so calling build() before withCausedBy and withTitle throws NullPointerException.
 */
package fr.brarivan.perseus.server.versioning.api;

import fr.brarivan.perseus.server.versioning.CommitID;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;
import org.eclipse.sirius.components.events.ICause;

/**
 * Input represent a request of branch creation.
 */

public final class CreateBranchInput implements IInput {
    private UUID id;
    private ICause causedBy;

    private final String title;

    private final Optional<CommitID> startingPoint;

    private CreateBranchInput(UUID id, ICause causedBy, String title, CommitID startingPoint) {
        this.id = Objects.requireNonNull(id);
        this.causedBy = Objects.requireNonNull(causedBy);
        // Trimming happens before the null check, so a null title fails on trim() itself. A title
        // such as "  dev " is stored as "dev".
        this.title = Objects.requireNonNull(title.trim());
        if (title.isBlank()) {
            throw new IllegalArgumentException("The title must not be blank.");
        }
        // A null starting point, which means withStartingPoint was never called, becomes
        // Optional.empty().
        this.startingPoint = Optional.ofNullable(startingPoint);
    }

    @Override
    public UUID id() {
        return id;
    }

    @Override
    public ICause causedBy() {
        return causedBy;
    }

    public String getTitle() {
        return title;
    }

    public Optional<CommitID> getStartingPoint() {
        return startingPoint;
    }

    public static Builder forId(UUID id) {
        return new Builder(id);
    }

    public static final class Builder {
        private final UUID id;

        private ICause causedBy;

        private String title;

        private CommitID startingPoint;

        private Builder(UUID id) {
            this.id = Objects.requireNonNull(id);
        }

        public Builder withCausedBy(ICause aCausedBy) {
            this.causedBy = Objects.requireNonNull(aCausedBy);
            return this;
        }

        public Builder withTitle(String aTitle) {
            // Blank titles are rejected here, so the error is reported at the call that supplied
            // the title rather than at build().
            this.title = Objects.requireNonNull(aTitle).trim();
            if (title.isBlank()) {
                throw new IllegalArgumentException("The title must not be blank.");
            }

            return this;
        }

        public Builder withStartingPoint(CommitID aCommitId) {
            this.startingPoint = Objects.requireNonNull(aCommitId);
            return this;
        }

        public CreateBranchInput build() {
            return new CreateBranchInput(id, causedBy, title, startingPoint);
        }
    }
}
