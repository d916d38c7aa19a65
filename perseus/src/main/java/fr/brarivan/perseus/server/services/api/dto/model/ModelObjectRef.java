/*
 * Immutable reference to a model object by uid, name, metaclass and icon hash. The uid and the
 * metaclass reference must be non-null, while the name and icon hash may be null.
 */
package fr.brarivan.perseus.server.services.api.dto.model;

import fr.brarivan.perseus.server.services.api.dto.meta.MetaclassRef;

import java.util.Objects;

public class ModelObjectRef {
	private final String uid;
	private final String name;
	private final String iconHash;
	
	private final MetaclassRef metaclassRef;

	public ModelObjectRef(String uid, String name, MetaclassRef metaclassRef, String iconHash) {
		this.uid = Objects.requireNonNull(uid);
		this.name = name;
		this.iconHash = iconHash;
		this.metaclassRef = Objects.requireNonNull(metaclassRef);
	}

	public String getUid() {
		return uid;
	}

	public MetaclassRef getMetaclassRef() {
		return metaclassRef;
	}

	public String getName() {
		return name;
	}

	public String getIconHash() {
		return iconHash;
	}

	/**
	 * The icon hash is left out of both hashCode and equals. Two refs that differ only in icon
	 * hash are therefore equal.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(metaclassRef, name, uid);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		ModelObjectRef other = (ModelObjectRef)obj;
		// Objects.equals lets a null name match another null name.
		return Objects.equals(metaclassRef, other.metaclassRef) && Objects.equals(name, other.name) && Objects.equals(uid, other.uid);
	}
}
