/*
 * Base of where-clause values, giving every value a second dispatch through OQValueVisitor.
 */
package fr.brarivan.oslc.query.where;

import fr.brarivan.oslc.query.where.util.OQValueVisitor;

/**
 * Value of a where clause.
 */
public interface OQValue extends OQWhereObject {

	default <T> T accept(OQValueVisitor<? extends T> visitor) {
		return visitor.visit(this);
	}

}
