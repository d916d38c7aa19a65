/*
 * Stateless wildcard marker; its text form is "*".
 */
package fr.brarivan.perseus.server.oslc.query.impl;

import fr.brarivan.oslc.query.where.OQWildcard;

public class OQWildcardImpl implements OQWildcard {

	@Override
	public String toString() {
		return "*";
	}
}
