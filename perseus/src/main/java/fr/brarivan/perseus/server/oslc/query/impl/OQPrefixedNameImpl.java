/*
 * Mutable pair of prefix and name strings for OQPrefixedName; both start null, and each setter
 * replaces one part only.
 */
package fr.brarivan.perseus.server.oslc.query.impl;

import fr.brarivan.oslc.query.where.OQPrefixedName;

public class OQPrefixedNameImpl implements OQPrefixedName {

	/**
	 * OQValueProducer builds this class directly and passes null for a part absent from the parse
	 * tree.
	 */
	private String prefix;

	private String name;

	@Override
	public String getPrefix() {
		return prefix;
	}

	@Override
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

}
