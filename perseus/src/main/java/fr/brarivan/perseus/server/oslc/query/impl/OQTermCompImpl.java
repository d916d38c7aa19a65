/*
 * Mutable holder for a comparison term: property identifier or wildcard, operator and value. Each
 * field is null until its setter runs. The predicate producer sets them in the order identifier,
 * operator, value.
 */
package fr.brarivan.perseus.server.oslc.query.impl;

import fr.brarivan.oslc.query.where.OQComparisonOp;
import fr.brarivan.oslc.query.where.OQIdentifierOrWildcard;
import fr.brarivan.oslc.query.where.OQTermComp;
import fr.brarivan.oslc.query.where.OQValue;

public class OQTermCompImpl implements OQTermComp {

	private OQIdentifierOrWildcard identifier;

	private OQValue value;

	private OQComparisonOp operator;

	@Override
	public OQIdentifierOrWildcard getIdentifier() {
		return identifier;
	}

	public void setIdentifier(OQIdentifierOrWildcard identifier) {
		this.identifier = identifier;
	}

	@Override
	public OQValue getValue() {
		return value;
	}

	@Override
	public void setValue(OQValue value) {
		this.value = value;
	}

	@Override
	public OQComparisonOp getOperator() {
		return operator;
	}

	@Override
	public void setOperator(OQComparisonOp operator) {
		this.operator = operator;
	}
}
