package fr.brarivan.oslc.query.where;

import fr.brarivan.oslc.query.where.util.OQWhereVisitor;

import java.util.List;

/**
 * Compound term of a where clause, made of simple terms.
 */
public interface OQCompoundTerm extends OQWhereObject {

	/**
	 * Holds the simple terms that make up this compound term.
	 */
	List<OQSimpleTerm> getSimpleTerms();

	@Override
	default <T> T accept(OQWhereVisitor<? extends T> visitor) {
		return visitor.visit(this);
	}

}
