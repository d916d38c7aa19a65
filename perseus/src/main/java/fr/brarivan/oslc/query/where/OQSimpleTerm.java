package fr.brarivan.oslc.query.where;

import fr.brarivan.oslc.query.where.util.OQWhereVisitor;

/**
 * Simple term of a where clause, applied to an identifier or wildcard.
 */
public interface OQSimpleTerm extends OQWhereObject {

	/**
	 * The property identifier or wildcard this term applies to.
	 */
	OQIdentifierOrWildcard getIdentifier();

	void setIdentifier(OQIdentifierOrWildcard identifier);

	@Override
	default <T> T accept(OQWhereVisitor<? extends T> visitor) {
		return visitor.visit(this);
	}

}
