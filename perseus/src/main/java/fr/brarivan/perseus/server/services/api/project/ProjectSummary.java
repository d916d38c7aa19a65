/*
 * Identifies a project by its uid alone, and returns that uid both as its id and as its target
 * object id.
 */
package fr.brarivan.perseus.server.services.api.project;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.representations.IRepresentation;

/**
 * Represents an Perseus project
 */
public final class ProjectSummary implements IRepresentation {

	private final String uid;
	
	public ProjectSummary(String uid) {
		this.uid = Objects.requireNonNull(uid);
	}

	public String getUid() {
		return uid;
	}
	
	public String getId() {
		return uid.toString();
	}

	/**
	 * Generates a fresh random UUID on every call, so the value differs from one call to the next.
	 */
	public String getDescriptionId() {
		return UUID.randomUUID().toString();
	}

	public String getTargetObjectId() {
		return uid;
	}

	public String getKind() {
		return null; // FIXME: Create appropriate identification kind.
	}

}
