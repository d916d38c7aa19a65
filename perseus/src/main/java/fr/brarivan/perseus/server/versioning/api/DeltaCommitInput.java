/*
 * Creates a commit input from explicitly listed resource states through a fluent builder. forId
 * starts the builder, the with-methods gather values, and build hands them all to the shared base
 * constructor, which does every check.
 */
package fr.brarivan.perseus.server.versioning.api;

import fr.brarivan.perseus.server.versioning.CommitID;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;

public final class DeltaCommitInput extends AbstractCommitInput {

    /**
     * Private, so instances come only from Builder.build.
     */
    private DeltaCommitInput(UUID id, ICause causedBy, UUID branchId, UUID committer, String message,
            List<FullResourceStateVO> resourceStates, List<CommitID> mergedCommits) {
        super(id, causedBy, branchId, committer, message, resourceStates, mergedCommits);
    }

    public static Builder forId(UUID id) {
        return new Builder(id);
    }

    /**
     * Cause, branch, committer and message have no defaults; leaving any unset makes build fail
     * with NullPointerException from the base constructor.
     */
    public static final class Builder {

        private final UUID id;

        private ICause causedBy;

        private UUID branchId;

        private UUID committer;

        private String message;

        /**
         * Both lists start empty, so omitting states yields an input whose isEmpty is true, and
         * omitting merged commits is allowed.
         */
        private List<FullResourceStateVO> resourceStates = new ArrayList<>();

        private List<CommitID> mergeCommits = new ArrayList<>();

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
         * No null check here; a null state fails at build, when its URI is read.
         */
        public Builder withResourceState(FullResourceStateVO resourceState) {
            this.resourceStates.add(resourceState);
            return this;
        }

        /**
         * A null commit is accepted here but rejected by List.copyOf during build.
         */
        public Builder withMergedCommit(CommitID commitID) {
            this.mergeCommits.add(commitID);
            return this;
        }

        /**
         * The base constructor copies both lists, so the builder can keep adding and build again
         * without changing earlier results.
         */
        public DeltaCommitInput build() {
            return new DeltaCommitInput(this.id, this.causedBy, this.branchId, this.committer, this.message,
                    this.resourceStates, this.mergeCommits);
        }
    }

}
