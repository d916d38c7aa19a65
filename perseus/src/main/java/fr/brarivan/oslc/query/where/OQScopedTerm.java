package fr.brarivan.oslc.query.where;

import fr.brarivan.oslc.query.where.util.OQWhereVisitor;

/**
 * Scoped term of a where clause, holding a nested compound term.
 */
public interface OQScopedTerm extends OQSimpleTerm {

	/**
	 * Nested compound term evaluated within the scope of this term's identifier.
	 */
	OQCompoundTerm getCompoundTerm();

	@Override
	default <T> T accept(OQWhereVisitor<? extends T> visitor) {
		return visitor.visit(this);
	}

}
