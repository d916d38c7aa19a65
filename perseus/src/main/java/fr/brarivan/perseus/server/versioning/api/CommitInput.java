/*
 * Request to record a commit on a branch, carried as a Sirius input with its own id and cause. The
 * builder gathers resource states and merged commit ids in lists. The constructor indexes the
 * states by URI in a sorted map, so resources are iterated in URI order, and copies the merged ids
 * into an unmodifiable list. It refuses merged commits that belong to the target branch, and
 * isEmpty tells whether any resource state was supplied.
 */
package fr.brarivan.perseus.server.versioning.api;

import fr.brarivan.perseus.server.versioning.CommitID;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;
import org.eclipse.sirius.components.events.ICause;

public final class CommitInput implements IInput {

	private UUID id;

	private ICause causedBy;

	private final UUID branchId;

	private final UUID committer;

	private final String message;

	private final boolean delta;

	private final List<CommitID> mergedCommits;

	/**
	 * Keyed and sorted by URI. When two states share a URI, only the last one added is kept.
	 */
	private final SortedMap<String, FullResourceStateVO> resourceStates;

	private CommitInput(UUID id, ICause causedBy, UUID branchId, UUID committer, String message, boolean delta,
			List<FullResourceStateVO> resourceStates, List<CommitID> mergedCommits) {
		this.id = Objects.requireNonNull(id);
		this.causedBy = Objects.requireNonNull(causedBy);
		this.branchId = Objects.requireNonNull(branchId);
		this.committer = Objects.requireNonNull(committer);
		this.message = Objects.requireNonNull(message);
		this.delta = delta;
		this.resourceStates = new TreeMap<>();
		// e.g. states added for b.xml, then a.xml, then a.xml again give a map ordered a.xml,
		// b.xml that holds the second a.xml state. A null state fails here when its URI is read.
		resourceStates.stream().forEach(rs -> this.resourceStates.put(rs.getUri(), rs));
		// List.copyOf throws on a null merged id, and it runs before the check below, so that
		// check never dereferences null. Later builder additions no longer reach this input.
		this.mergedCommits = List.copyOf(mergedCommits);
		// Compares each merged commit's branch with the target branch; e.g. merging 2/B into
		// branch B throws, while merging 2/C into B passes.
		if (mergedCommits.stream().anyMatch(cid -> branchId.equals(cid.getBranchId()))) {
			throw new IllegalArgumentException("The merged Commits must not belong to the current branch.");
		}
	}

	@Override
	public UUID id() {
		return this.id;
	}

	@Override
	public ICause causedBy() {
		return causedBy;
	}

	public UUID getBranchId() {
		return branchId;
	}

	public UUID getCommitter() {
		return committer;
	}

	public String getMessage() {
		return message;
	}

	public boolean isDelta() {
		return delta;
	}

	/**
	 * Returns the internal map itself, not a copy.
	 */
	public SortedMap<String, FullResourceStateVO> getResourceStates() {
		return resourceStates;
	}

	public List<CommitID> getMergedCommits() {
		return mergedCommits;
	}
	
	/**
	 * True when no resource state was given, whatever merged commits or message are set.
	 */
	public boolean isEmpty() {
		return this.resourceStates.isEmpty();
	}

	public static Builder forId(UUID id) {
		return new Builder(id);
	}

	/**
	 * Collects fields in any order. Each setter rejects a null argument, and build lets the
	 * constructor reject a cause, branch, committer or message that was never set.
	 */
	public static final class Builder {

		private final UUID id;

		private ICause causedBy;

		private UUID branchId;

		private boolean delta;
		
		private UUID committer;

		private String message;

		private List<FullResourceStateVO> resourceStates = new ArrayList<>();

		private List<CommitID> mergeCommits = new ArrayList<>();

		private Builder(UUID id) {
			this.id = Objects.requireNonNull(id);
		}

		public Builder withCausedBy(ICause aCausedBy) {
			this.causedBy = Objects.requireNonNull(aCausedBy);
			return this;
		}

		public Builder withBranchId(UUID aBranchId) {
			this.branchId = Objects.requireNonNull(aBranchId);
			return this;
		}

		public Builder withDelta(boolean aDelta) {
			this.delta = Objects.requireNonNull(aDelta);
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
		 * Null states are accepted here but fail in the constructor when their URI is read.
		 */
		public Builder withResourceState(FullResourceStateVO resourceState) {
			this.resourceStates.add(resourceState);
			return this;
		}

		/**
		 * Duplicates are kept. A null id fails later in List.copyOf.
		 */
		public Builder withMergedCommit(CommitID commitID) {
			this.mergeCommits.add(commitID);
			return this;
		}

		public CommitInput build() {
			return new CommitInput(
					this.id,
					this.causedBy,
					this.branchId, 
					this.committer,
					this.message, 
					this.delta, 
					this.resourceStates, 
					this.mergeCommits
				);
		}
	}
}
