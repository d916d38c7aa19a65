/*
 * Holds an in-term: a property identifier or wildcard and its candidate values in insertion order.
 */
package fr.brarivan.perseus.server.oslc.query.impl;

import fr.brarivan.oslc.query.where.OQIdentifierOrWildcard;
import fr.brarivan.oslc.query.where.OQTermIn;
import fr.brarivan.oslc.query.where.OQValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class OQTermInImpl implements OQTermIn {

	private OQIdentifierOrWildcard propertyName;

	/**
	 * getValues hands out this live list, so additions through it bypass the null check in
	 * addValue.
	 */
	private final List<OQValue> values = new ArrayList<>();

	public void setIdentifier(OQIdentifierOrWildcard pName) {
		this.propertyName = pName;
	}

	@Override
	public OQIdentifierOrWildcard getIdentifier() {
		return propertyName;
	}

	@Override
	public List<OQValue> getValues() {
		return values;
	}

	@Override
	public void addValue(OQValue value) {
		// A null value is rejected with NullPointerException before anything is stored.
		this.values.add(Objects.requireNonNull(value));
	}
}
