/*
 * Supplies the query term and value objects used while building a where clause. It returns the
 * concrete classes so callers can reach setters the interfaces lack. Every call returns a new
 * object, except the wildcard, which is one shared stateless instance.
 */
package fr.brarivan.perseus.server.oslc.query.impl;

import fr.brarivan.oslc.query.where.OQScopedTerm;
import fr.brarivan.oslc.query.where.OQWhere;
import fr.brarivan.oslc.query.where.OQWhereFactory;
import fr.brarivan.oslc.query.where.OQWildcard;

public class OQWherefactoryImpl implements OQWhereFactory {

	/**
	 * A single instance is shared by every wildcard identifier, which is possible because it holds
	 * no state.
	 */
	private static final OQWildcard WILDCARD = new OQWildcardImpl();

	@Override
	public OQBooleanImpl createBoolean() {
		return new OQBooleanImpl();
	}

	@Override
	public OQCompoundTermImpl createCompoundTerm() {
		return new OQCompoundTermImpl();
	}

	@Override
	public OQDecimalImpl createDecimal() {
		return new OQDecimalImpl();
	}

	@Override
	public OQPrefixedNameImpl createPrefixedName() {
		return new OQPrefixedNameImpl();
	}

	public OQScopedTerm createScopedTerm() {
		throw new IllegalArgumentException();
	}

	@Override
	public OQStringValueImpl createStringValue() {
		return new OQStringValueImpl();
	}

	@Override
	public OQTermInImpl createTermIn() {
		return new OQTermInImpl();
	}

	@Override
	public OQTermCompImpl createTermComp() {
		return new OQTermCompImpl();
	}

	@Override
	public OQUriRefEscImpl createUriRefEsc() {
		return new OQUriRefEscImpl();
	}

	public OQWhere createWhere() {
		throw new IllegalArgumentException();
	}

	@Override
	public OQWildcard createWildcard() {
		return WILDCARD;
	}
}
