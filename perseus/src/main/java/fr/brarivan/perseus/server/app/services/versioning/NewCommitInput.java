/*
 * Plain final class, so neither equals nor hashCode is overridden.
 */
package fr.brarivan.perseus.server.app.services.versioning;

import fr.brarivan.perseus.server.versioning.CommitID;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IInput;
import org.eclipse.sirius.components.events.ICause;

/**
 * Input dispatched to editing contexts when a new commit has been created.
 */
public final class NewCommitInput implements IInput {

	/**
	 * A fresh random id is drawn for each instance, so two inputs for the same commit still have
	 * distinct ids.
	 */
	private final UUID id = UUID.randomUUID();

	private final ICause cause;

	private final CommitID commitId;

	/**
	 * Package-private, so only code in this package, such as the commit listener, builds it; cause
	 * holds the triggering commit input.
	 */
	NewCommitInput(CommitID commitId, ICause cause) {
		this.cause = Objects.requireNonNull(cause);
		this.commitId = Objects.requireNonNull(commitId);
	}

	@Override
	public UUID id() {
		return id;
	}

	public ICause causedBy() {
		return cause;
	}

	public CommitID getCommitId() {
		return commitId;
	}
}
