/*
 * String literal node whose language tag and type are read back as Optional while their setters
 * take plain values; its type is itself a prefixed-name node. Both accept overrides dispatch on
 * OQStringValue.
 */
package fr.brarivan.oslc.query.where;

import fr.brarivan.oslc.query.where.util.OQValueVisitor;
import fr.brarivan.oslc.query.where.util.OQWhereVisitor;

import java.util.Optional;

/**
 * String literal of a where clause, with an optional language tag or type.
 */
public interface OQStringValue extends OQLiteralValue {

	String getValue();

	Optional<String> getLangTag();

	Optional<OQPrefixedName> getType();

	void setValue(String value);

	void setLangTag(String langTag);

	void setType(OQPrefixedName type);

	@Override
	default <T> T accept(OQWhereVisitor<? extends T> visitor) {
		return visitor.visit(this);
	}

	@Override
	default <T> T accept(OQValueVisitor<? extends T> visitor) {
		return visitor.visit(this);
	}

}
