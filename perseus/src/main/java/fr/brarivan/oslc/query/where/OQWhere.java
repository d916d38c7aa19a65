/*
 * Root node of a where clause, holding a single compound term replaceable through its setter;
 * accept dispatches on OQWhere.
 */
package fr.brarivan.oslc.query.where;

import fr.brarivan.oslc.query.where.util.OQWhereVisitor;

/**
 * Root of a where clause.
 */
public interface OQWhere extends OQWhereObject {

	OQCompoundTerm getCompoundTerm();

	void setCompoundTerm(OQCompoundTerm compoundTerm);

	@Override
	default <T> T accept(OQWhereVisitor<? extends T> visitor) {
		return visitor.visit(this);
	}

}
