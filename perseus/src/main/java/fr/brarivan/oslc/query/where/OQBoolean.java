/*
 * Boolean literal node usable with both visitor kinds; each accept passes this typed as OQBoolean,
 * so compile-time overload resolution picks the most specific visit method.
 */
package fr.brarivan.oslc.query.where;

import fr.brarivan.oslc.query.where.util.OQValueVisitor;
import fr.brarivan.oslc.query.where.util.OQWhereVisitor;

/**
 * Boolean literal of a where clause.
 */
public interface OQBoolean extends OQLiteralValue {

	boolean getValue();

	void setValue(boolean value);

	@Override
	default <T> T accept(OQWhereVisitor<? extends T> visitor) {
		return visitor.visit(this);
	}

	@Override
	default <T> T accept(OQValueVisitor<? extends T> visitor) {
		return visitor.visit(this);
	}

}
