/*
 * Holds a compound term's simple terms in a list created on first access; callers add terms
 * through the returned list.
 */
package fr.brarivan.perseus.server.oslc.query.impl;

import fr.brarivan.oslc.query.where.OQCompoundTerm;
import fr.brarivan.oslc.query.where.OQSimpleTerm;

import java.util.ArrayList;
import java.util.List;

public class OQCompoundTermImpl implements OQCompoundTerm {

	private List<OQSimpleTerm> simpleTerms;

	@Override
	public List<OQSimpleTerm> getSimpleTerms() {
		if (simpleTerms == null) {
			simpleTerms = new ArrayList<>();
		}
		return simpleTerms;
	}

}
