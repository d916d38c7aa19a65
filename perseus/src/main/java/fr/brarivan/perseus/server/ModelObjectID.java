/*
 * Serializable composite key of a model number and an object uid within that model; both parts
 * decide equality and hashing, and toString gives modelUid/uid.
 */
package fr.brarivan.perseus.server;

import java.io.Serializable;
import java.util.Objects;

/**
 * Composite key of a model object (table model_object): the model's uid and the object's uid in that model.
 */
public class ModelObjectID implements Serializable {

	private static final long serialVersionUID = 1L;
	private final long modelUid;
	private final String uid;

	public ModelObjectID(long modelUid, String uid) {
		this.modelUid = modelUid;
		// A null uid fails here, so the uid part is always present.
		this.uid = Objects.requireNonNull(uid);
	}

	public long getModelUid() {
		return modelUid;
	}

	public String getUid() {
		return uid;
	}

	@Override
	public int hashCode() {
		return Objects.hash(modelUid, uid);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		ModelObjectID other = (ModelObjectID) obj;
		// For example 3/"x" equals 3/"x" but not 4/"x" or 3/"y".
		return Objects.equals(modelUid, other.modelUid) && Objects.equals(uid, other.uid);
	}

	@Override
	public String toString() {
		return modelUid + "/" + uid;
	}

}
