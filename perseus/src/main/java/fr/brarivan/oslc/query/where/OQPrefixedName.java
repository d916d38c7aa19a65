/*
 * Prefix-and-name pair usable both as a simple term's identifier and as a value, since it extends
 * OQIdentifierOrWildcard and OQValue; both accept overrides dispatch on OQPrefixedName.
 */
package fr.brarivan.oslc.query.where;

import fr.brarivan.oslc.query.where.util.OQValueVisitor;
import fr.brarivan.oslc.query.where.util.OQWhereVisitor;

/**
 * Prefixed name of a where clause.
 */
public interface OQPrefixedName extends OQIdentifierOrWildcard, OQValue {

	String getPrefix();

	void setPrefix(String prefix);

	String getName();

	void setName(String name);

	@Override
	default <T> T accept(OQWhereVisitor<? extends T> visitor) {
		return visitor.visit(this);
	}

	@Override
	default <T> T accept(OQValueVisitor<? extends T> visitor) {
		return visitor.visit(this);
	}

}
