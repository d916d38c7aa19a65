package fr.brarivan.perseus.server.dto.model;

import fr.brarivan.perseus.server.dto.RefName;

/**
 * A cross reference of a model, from a source object to a target object, typed by the reference's name.
 * The index orders the targets of a many-valued reference; the flags tell how the reference is held
 * (bit 0b0010: derived).
 */
public class ModelRefDTO {

	private String sourceUid;
	private String targetUid;
	private RefName type;
	private int index;
	private int flags;

	public String getSourceUid() {
		return sourceUid;
	}

	public void setSourceUid(String sourceUid) {
		this.sourceUid = sourceUid;
	}

	public String getTargetUid() {
		return targetUid;
	}

	public void setTargetUid(String targetUid) {
		this.targetUid = targetUid;
	}

	public RefName getType() {
		return type;
	}

	public void setType(RefName type) {
		this.type = type;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

}
