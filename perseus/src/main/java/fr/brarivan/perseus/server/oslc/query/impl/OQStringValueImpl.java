/*
 * Holds a string literal with an optional language tag and datatype name. The optional accessors
 * turn an unset field into an empty Optional instead of returning null.
 */
package fr.brarivan.perseus.server.oslc.query.impl;

import fr.brarivan.oslc.query.where.OQPrefixedName;
import fr.brarivan.oslc.query.where.OQStringValue;

import java.util.Optional;

public class OQStringValueImpl implements OQStringValue {

	private String value;

	private String langTag;

	private OQPrefixedName type;

	@Override
	public String getValue() {
		return value;
	}

	public Optional<String> getLangTag() {
		return Optional.ofNullable(langTag);
	}

	public Optional<OQPrefixedName> getType() {
		return Optional.ofNullable(type);
	}

	@Override
	public void setValue(String value) {
		this.value = value;
	}

	public void setLangTag(String langTag) {
		this.langTag = langTag;
	}

	public void setType(OQPrefixedName type) {
		this.type = type;
	}
}
