package fr.brarivan.oslc.query.where;

import fr.brarivan.oslc.query.where.util.OQWhereVisitor;

import java.util.List;

/**
 * {@code in} term of a where clause.
 */
public interface OQTermIn extends OQTerm {

	/**
	 * Candidate values; the term matches when the identifier equals one of them.
	 */
	List<OQValue> getValues();

	void addValue(OQValue value);

	@Override
	default <T> T accept(OQWhereVisitor<? extends T> visitor) {
		return visitor.visit(this);
	}

}
