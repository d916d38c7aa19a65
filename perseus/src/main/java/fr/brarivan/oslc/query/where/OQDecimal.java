/*
 * Decimal literal node holding an arbitrary-precision BigDecimal. Both accept overrides repeat
 * visit(this) here so that dispatch uses OQDecimal rather than the inherited OQValue default.
 */
package fr.brarivan.oslc.query.where;

import fr.brarivan.oslc.query.where.util.OQValueVisitor;
import fr.brarivan.oslc.query.where.util.OQWhereVisitor;

import java.math.BigDecimal;

/**
 * Decimal literal of a where clause.
 */
public interface OQDecimal extends OQLiteralValue {

	BigDecimal getValue();

	void setValue(BigDecimal value);

	@Override
	default <T> T accept(OQWhereVisitor<? extends T> visitor) {
		return visitor.visit(this);
	}

	@Override
	default <T> T accept(OQValueVisitor<? extends T> visitor) {
		return visitor.visit(this);
	}

}
