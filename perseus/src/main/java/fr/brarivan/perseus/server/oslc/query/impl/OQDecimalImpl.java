/*
 * Mutable holder of one BigDecimal for OQDecimal; getValue returns null until setValue runs.
 */
package fr.brarivan.perseus.server.oslc.query.impl;

import fr.brarivan.oslc.query.where.OQDecimal;

import java.math.BigDecimal;

public class OQDecimalImpl implements OQDecimal {

	private BigDecimal value;

	@Override
	public BigDecimal getValue() {
		return value;
	}

	@Override
	public void setValue(BigDecimal value) {
		this.value = value;
	}

}
