/*
 * Carries the data of one commit request: id, cause, target branch, committer, message, resource
 * states and merged commits. Subclasses pass everything to the single constructor, which rejects
 * nulls, indexes states by URI and refuses merged commits from the target branch; callers then
 * read the getters.
 */
package fr.brarivan.perseus.server.versioning.api;

import fr.brarivan.perseus.server.versioning.CommitID;

import java.util.List;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;
import org.eclipse.sirius.components.events.ICause;

public abstract class AbstractCommitInput implements IInput {

    private UUID id;

    private ICause causedBy;

    private final UUID branchId;

    private final UUID committer;

    private final String message;

    private final List<CommitID> mergedCommits;

    private final SortedMap<String, FullResourceStateVO> resourceStates;

    /**
     * Checks run in order, so the first null among id, cause, branch, committer or message raises
     * NullPointerException; a null list of either kind fails too.
     */
    protected AbstractCommitInput(UUID id, ICause causedBy, UUID branchId, UUID committer, String message,
            List<FullResourceStateVO> resourceStates, List<CommitID> mergedCommits) {
        super();
        this.id = Objects.requireNonNull(id);
        this.causedBy = Objects.requireNonNull(causedBy);
        this.branchId = Objects.requireNonNull(branchId);
        this.committer = Objects.requireNonNull(committer);
        this.message = Objects.requireNonNull(message);
        this.resourceStates = new TreeMap<>();
        // The TreeMap keeps ascending URI order, and states sharing a URI collapse to the last one
        // listed; "a", "b", "a" leave two entries.
        resourceStates.stream().forEach(rs -> this.resourceStates.put(rs.getUri(), rs));
        // List.copyOf gives an unmodifiable copy and rejects null elements.
        this.mergedCommits = List.copyOf(mergedCommits);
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
        return this.causedBy;
    }

    /**
     * @return the branchId
     */
    public UUID getBranchId() {
        return branchId;
    }

    /**
     * @return the committerId
     */
    public UUID getCommitter() {
        return committer;
    }

    /**
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * @return the resourceStates
     */
    public SortedMap<String, FullResourceStateVO> getResourceStates() {
        // Returns the map filled by the constructor, not a copy.
        return resourceStates;
    }

    /**
     * @return the mergedCommits
     */
    public List<CommitID> getMergedCommits() {
        return mergedCommits;
    }

    /**
     * True only when no resource states were given; an input with merged commits but no states is
     * still empty.
     */
    public boolean isEmpty() {
        return this.resourceStates.isEmpty();
    }

}
