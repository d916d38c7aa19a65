/*
 * Plain mutable holder of one boolean for OQBoolean; it reads false until setValue runs.
 */
package fr.brarivan.perseus.server.oslc.query.impl;

import fr.brarivan.oslc.query.where.OQBoolean;

public class OQBooleanImpl implements OQBoolean {

	private boolean value;

	@Override
	public boolean getValue() {
		return value;
	}

	@Override
	public void setValue(boolean value) {
		this.value = value;
	}

}
