/*
 * Simple term that redeclares accept so visitors dispatch on OQTerm, not OQSimpleTerm.
 */
package fr.brarivan.oslc.query.where;

import fr.brarivan.oslc.query.where.util.OQWhereVisitor;

/**
 * Term of a where clause.
 */
public interface OQTerm extends OQSimpleTerm {

	@Override
	default <T> T accept(OQWhereVisitor<? extends T> visitor) {
		return visitor.visit(this);
	}

}
