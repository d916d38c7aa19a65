/*
 * Creates a snapshot commit input that adds an optional filter pattern to the shared commit data,
 * through a builder like the delta one. Values gathered by the with-methods reach the base
 * constructor first, which checks the common fields, and only then is the filter checked.
 */
package fr.brarivan.perseus.server.versioning.api;

import fr.brarivan.perseus.server.versioning.CommitID;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;

/**
 * A {@link SnapshotCommitInput} is a commit input for a snapshot of the resource states of a
 * branch, optionally restricted by a {@link SnapshotCommitFilterPattern}.
 */
public final class SnapshotCommitInput extends AbstractCommitInput {

    /**
     * Never null once built; empty when the input carries no pattern.
     */
    private Optional<SnapshotCommitFilterPattern> filterPattern;

    private SnapshotCommitInput(UUID id, ICause causedBy, UUID branchId, UUID committer, String message,
            List<FullResourceStateVO> resourceStates, List<CommitID> mergedCommits,
            Optional<SnapshotCommitFilterPattern> filterPattern) {
        super(id, causedBy, branchId, committer, message, resourceStates, mergedCommits);
        // Runs after the base checks, so a missing message, for example, is reported before a
        // missing filter.
        this.filterPattern = Objects.requireNonNull(filterPattern);
    }

    public Optional<SnapshotCommitFilterPattern> getFilterPattern() {
        return this.filterPattern;
    }

    public static Builder forId(UUID id) {
        return new Builder(id);
    }

    public static final class Builder {

        private final UUID id;

        private ICause causedBy;

        private UUID branchId;

        private UUID committer;

        private String message;

        private List<FullResourceStateVO> resourceStates = new ArrayList<>();

        private List<CommitID> mergeCommits = new ArrayList<>();

        /**
         * Unlike the lists this starts as null, so build throws NullPointerException unless
         * withFilterPattern was called, even with Optional.empty() when no pattern is wanted.
         */
        private Optional<SnapshotCommitFilterPattern> filterPattern;

        private Builder(UUID id) {
            super();
            this.id = Objects.requireNonNull(id);
        }

        /**
         * Sets the cause of the commit.
         * 
         * @param aCausedBy
         *            the cause
         */
        public Builder withCausedBy(ICause aCausedBy) {
            this.causedBy = Objects.requireNonNull(aCausedBy);
            return this;
        }

        public Builder withBranchId(UUID aBranchId) {
            this.branchId = Objects.requireNonNull(aBranchId);
            return this;
        }

        public Builder withCommitter(UUID committerAccountId) {
            this.committer = Objects.requireNonNull(committerAccountId);
            return this;
        }

        public Builder withMessage(String aMessage) {
            this.message = Objects.requireNonNull(aMessage);
            return this;
        }

        /**
         * A null state is accepted here and fails at build when its URI is read.
         */
        public Builder withResourceState(FullResourceStateVO resourceState) {
            this.resourceStates.add(resourceState);
            return this;
        }

        public Builder withMergedCommit(CommitID commitID) {
            this.mergeCommits.add(commitID);
            return this;
        }

        /**
         * The Optional itself must be non-null; Optional.empty() builds without a pattern.
         */
        public Builder withFilterPattern(Optional<SnapshotCommitFilterPattern> aFilterPattern) {
            this.filterPattern = Objects.requireNonNull(aFilterPattern);
            return this;
        }

        /**
         * The lists are copied by the base constructor, so later builder calls leave the returned
         * input unchanged; a merged commit from the target branch makes this throw
         * IllegalArgumentException.
         */
        public SnapshotCommitInput build() {
            return new SnapshotCommitInput(this.id, this.causedBy, this.branchId, this.committer, this.message,
                    this.resourceStates, this.mergeCommits, this.filterPattern);
        }
    }

}
