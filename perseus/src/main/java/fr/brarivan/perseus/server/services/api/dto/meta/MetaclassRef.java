package fr.brarivan.perseus.server.services.api.dto.meta;

import fr.brarivan.perseus.server.dto.meta.MetaclassDTO;

import java.util.Objects;

/**
 * Reference to a {@link fr.brarivan.perseus.server.meta.Metaclass}.
 *
 */
public class MetaclassRef {

	/** Corresponds to the {@link fr.brarivan.perseus.server.meta.Metaclass#getUid()} identifier. */
	private final long uid;
	/** Corresponds to the {@link fr.brarivan.perseus.server.meta.Metaclass#getName()} identifier. */
	private final String name;

	/** Corresponds to the {@link fr.brarivan.perseus.server.meta.Metamodel#getUri()} identifier. */
	private final String mmUri;
	/** Corresponds to the {@link fr.brarivan.perseus.server.meta.Metamodel#getUid()} identifier. */
	private final long mmUid;

	/**
	 * Creates a reference to a {@link fr.brarivan.perseus.server.meta.Metaclass}.
	 * 
	 * @param uid
	 *            the value of the {@link fr.brarivan.perseus.server.meta.Metaclass#getUid() id}.
	 * @param name
	 *            the value of the {@link fr.brarivan.perseus.server.meta.Metaclass#getName()}.
	 * @param mmUid
	 *            the value of the {@link fr.brarivan.perseus.server.meta.Metamodel#getUid()}.
	 * @param mmUri
	 *            the value of the {@link fr.brarivan.perseus.server.meta.Metamodel#getUri()}.
	 */
	public MetaclassRef(long uid, String name, long mmUid, String mmUri) {
		this.uid = uid;
		this.name = name;
		this.mmUid = mmUid;
		this.mmUri = mmUri;
	}

	/**
	 * Creates a reference to a {@link fr.brarivan.perseus.server.meta.Metaclass}.
	 * 
	 * @param dto
	 *            a {@link fr.brarivan.perseus.server.dto.meta.MetaclassDTO}.
	 */
	public MetaclassRef(MetaclassDTO dto) {
		this.uid = dto.getUid();
		this.name = dto.getName();
		this.mmUid = dto.getMetamodelUid();
		// Throws NullPointerException if the DTO has no metamodel URI.
		this.mmUri = dto.getMetamodelURI().toString();
	}

	/**
	 * Returns the value of the {@link fr.brarivan.perseus.server.meta.Metaclass#getUid() id}.
	 * 
	 * @return the value of the {@link fr.brarivan.perseus.server.meta.Metaclass#getUid() id}.
	 */
	public long getUid() {
		return uid;
	}

	/**
	 * Returns the value of the {@link fr.brarivan.perseus.server.meta.Metaclass#getName()}.
	 * 
	 * @return the value of the {@link fr.brarivan.perseus.server.meta.Metaclass#getName()}.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the value of the {@link fr.brarivan.perseus.server.meta.Metamodel#getUid()}.
	 * 
	 * @return the value of the {@link fr.brarivan.perseus.server.meta.Metamodel#getUid()}.
	 */
	public long getMmUid() {
		return mmUid;
	}

	/**
	 * Returns the value of the {@link fr.brarivan.perseus.server.meta.Metamodel#getUri()}.
	 * 
	 * @return the value of the {@link fr.brarivan.perseus.server.meta.Metamodel#getUri()}.
	 */
	public String getMmUri() {
		return mmUri;
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals; mmUri is left out of both, so two refs differing
		// only in metamodel URI are equal.
		return Objects.hash(mmUid, name, uid);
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
		MetaclassRef other = (MetaclassRef)obj;
		// mmUid is a long, so Objects.equals boxes both values; the comparison is still by value.
		return Objects.equals(mmUid, other.mmUid) && Objects.equals(name, other.name) && uid == other.uid;
	}

}
