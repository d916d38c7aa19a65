/*
 * Holds the fields shared by attributes and references: name, description, the owning
 * metaclassUid, the type as a PName, and multiplicity flags and bounds. Subclasses add their own
 * fields and implement accept. getId and setId read and write uid, so the id handled through
 * AbstractSequenceEntity and getUid are always the same value.
 */
package fr.brarivan.perseus.server.meta.infra.entities;

import fr.brarivan.perseus.server.dto.PName;
import fr.brarivan.perseus.server.meta.entities.IMStructuralFeature;
import fr.brarivan.perseus.server.common.infra.entities.AbstractSequenceEntity;

/**
 * Common part of the attributes and references of a metaclass (table mstruct_feat, told apart by column discr);
 * the uid comes from the sequence msf_seq.
 */
public abstract class MStructuralFeature extends AbstractSequenceEntity implements IMStructuralFeature {

	/**
	 * uid is a boxed Long so it can be null before the row gets its value from the sequence.
	 */
	private Long uid;
	private String name;
	private String description;
	/**
	 * metaclassUid is a primitive long, so an owner that was never set reads as 0 rather than
	 * null, unlike uid.
	 */
	private long metaclassUid;
	private PName type;
	private boolean derived;
	private boolean ordered;
	private boolean unique;
	/**
	 * many, required, lowerBound and upperBound are each stored as given; no setter compares one
	 * with the others.
	 */
	private boolean many;
	private boolean required;
	private int lowerBound;
	private int upperBound;

	public Long getUid() {
		return uid;
	}

	public void setUid(Long uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getMetaclassUid() {
		return metaclassUid;
	}

	public void setMetaclassUid(long metaclassUid) {
		this.metaclassUid = metaclassUid;
	}

	public PName getType() {
		return type;
	}

	public void setType(PName type) {
		this.type = type;
	}

	public boolean isDerived() {
		return derived;
	}

	public void setDerived(boolean derived) {
		this.derived = derived;
	}

	public boolean isOrdered() {
		return ordered;
	}

	public void setOrdered(boolean ordered) {
		this.ordered = ordered;
	}

	public boolean isUnique() {
		return unique;
	}

	public void setUnique(boolean unique) {
		this.unique = unique;
	}

	public boolean isMany() {
		return many;
	}

	public void setMany(boolean many) {
		this.many = many;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public int getLowerBound() {
		return lowerBound;
	}

	public void setLowerBound(int lowerBound) {
		this.lowerBound = lowerBound;
	}

	public int getUpperBound() {
		return upperBound;
	}

	public void setUpperBound(int upperBound) {
		this.upperBound = upperBound;
	}

	@Override
	public Long getId() {
		return uid;
	}

	@Override
	public void setId(Long id) {
		this.uid = id;
	}

}
