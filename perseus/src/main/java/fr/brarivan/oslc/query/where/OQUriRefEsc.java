/*
 * URI reference value exposing both a java.net.URI and its raw string, with a setter only for the
 * raw form; both accept overrides dispatch on OQUriRefEsc.
 */
package fr.brarivan.oslc.query.where;

import fr.brarivan.oslc.query.where.util.OQValueVisitor;
import fr.brarivan.oslc.query.where.util.OQWhereVisitor;

import java.net.URI;

/**
 * URI reference value of a where clause.
 */
public interface OQUriRefEsc extends OQValue {

	URI getURI();

	String getRawURI();

	void setRawURI(String rawURI);

	@Override
	default <T> T accept(OQWhereVisitor<? extends T> visitor) {
		return visitor.visit(this);
	}

	@Override
	default <T> T accept(OQValueVisitor<? extends T> visitor) {
		return visitor.visit(this);
	}

}
