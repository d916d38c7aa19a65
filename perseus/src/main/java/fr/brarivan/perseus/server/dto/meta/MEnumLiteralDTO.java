/*
 * Carries an enum literal's name and its integer value, and takes part in metamodel visits.
 */
package fr.brarivan.perseus.server.dto.meta;

import fr.brarivan.perseus.server.dto.IMetamodelVisitor;

/**
 * Literal of an enum, with its integer value.
 */
public class MEnumLiteralDTO extends AbstractMFeatureDTO {

	private String literal;
	private int value;

	public String getLiteral() {
		return literal;
	}

	public void setLiteral(String literal) {
		this.literal = literal;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	/**
	 * Takes no key argument, unlike the accept of structural features; the parent type declares no
	 * accept of its own.
	 */
	public void accept(IMetamodelVisitor visitor) {
		visitor.visit(this);
	}

}
