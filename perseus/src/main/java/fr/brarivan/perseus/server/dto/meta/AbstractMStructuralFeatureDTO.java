/*
 * Holds the properties that attributes and references of a metaclass share, as plain fields that
 * Jackson binds. On read, the "kind" property decides which subclass is created.
 */
package fr.brarivan.perseus.server.dto.meta;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import fr.brarivan.perseus.server.dto.IMetamodelVisitor;
import fr.brarivan.perseus.server.dto.PName;

/**
 * Attribute or reference of a metaclass; the "kind" property names the concrete subclass.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "kind")
@JsonSubTypes({ @JsonSubTypes.Type(value = MAttributeDTO.class, name = "attribute"),
		@JsonSubTypes.Type(value = MReferenceDTO.class, name = "reference") })
public abstract class AbstractMStructuralFeatureDTO extends AbstractMFeatureDTO {

	// Primitive field, so it is 0 until set.
	private long uid;
	private String name;
	private String description;
	private PName type;
	private boolean derived;
	private boolean ordered;
	private boolean unique;
	private boolean many;
	private boolean required;
	// Both bounds default to 0 and are stored exactly as given. Nothing here keeps them consistent
	// with each other or with the many and required flags.
	private int lowerBound;
	private int upperBound;

	// The boxed result comes from a primitive long, so it is never null.
	public Long getUid() {
		return uid;
	}

	public void setUid(long uid) {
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

	// Each subclass implements the dispatch to the visitor and forwards the key supplied by its
	// caller.
	public abstract void accept(IMetamodelVisitor visitor, String key);

}
