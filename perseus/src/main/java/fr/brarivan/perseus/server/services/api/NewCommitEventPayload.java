package fr.brarivan.perseus.server.services.api;

import fr.brarivan.perseus.server.services.api.dto.versioning.CommitDTO;

import java.text.MessageFormat;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;

/**
 * The payload sent to the subscriber when a new commit has been made.
 * 
 * @param id     The identifier of the payload
 * @param commit The commit that was created.
 */
public record NewCommitEventPayload(UUID id, CommitDTO commit) implements IPayload {

	/**
	 * Constructor.
	 * 
	 * @param id     the identifier of the payload
	 * @param commit the commit that was created
	 */
	public NewCommitEventPayload(UUID id, CommitDTO commit) {
		// Both fields are non-null after construction. toString still calls getBranch() on the
		// commit, and that result is not checked.
		this.id = Objects.requireNonNull(id);
		this.commit = Objects.requireNonNull(commit);
	}

	/**
	 * Returns the string representation of that payload.
	 */
	@Override
	public String toString() {
		// Each quoted '{' or '}' is a literal brace. The output shows the commit's branch id and
		// version, not a commit id.
		String pattern = "{0} '{'id: {1}, commit: '{'branchId: {2}, version: {3}'}}'"; //$NON-NLS-1$
		return MessageFormat.format(pattern, this.getClass().getSimpleName(), this.id, this.commit.getBranch().getId(),
				this.commit.getVersion());
	}
}
