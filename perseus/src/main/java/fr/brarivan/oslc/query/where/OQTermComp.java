/*
 * Comparison term pairing an OQComparisonOp with a value of any OQValue kind; accept dispatches on
 * OQTermComp, overriding the OQTerm version.
 */
package fr.brarivan.oslc.query.where;

import fr.brarivan.oslc.query.where.util.OQWhereVisitor;

/**
 * Comparison term of a where clause.
 */
public interface OQTermComp extends OQTerm {

	OQComparisonOp getOperator();

	OQValue getValue();

	void setOperator(OQComparisonOp operator);

	void setValue(OQValue value);

	@Override
	default <T> T accept(OQWhereVisitor<? extends T> visitor) {
		return visitor.visit(this);
	}

}
