/*
 * Fields shared by model objects: a model id, a string uid, a name, the name of the object's
 * metaclass and an icon hash. These are plain getters and setters with no checks and no defaults.
 */
package fr.brarivan.perseus.server.dto.model;

import fr.brarivan.perseus.server.dto.PName;

public abstract class AbstractModelObject {

	private long modelId;
	private String uid;
	private String name;
	private PName metaclass;
	private String iconHash;

	public long getModelId() {
		return this.modelId;
	}

	public void setModelId(long modelId) {
		this.modelId = modelId;
	}

	public String getUid() {
		return this.uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * The parameter is called label, but it is stored as the name.
	 */
	public void setName(String label) {
		this.name = label;
	}

	public PName getMetaclass() {
		return this.metaclass;
	}

	public void setMetaclass(PName metaclass) {
		this.metaclass = metaclass;
	}

	public String getIconHash() {
		return this.iconHash;
	}

	public void setIconHash(String hash) {
		this.iconHash = hash;
	}
}
