package fr.brarivan.oslc.query.where;

import fr.brarivan.oslc.query.where.util.OQWhereVisitor;

/**
 * Wildcard identifier of a where clause.
 */
public interface OQWildcard extends OQIdentifierOrWildcard {

	/**
	 * Dispatches to the wildcard overload so visitors can tell it apart from a prefixed name.
	 */
	@Override
	default <T> T accept(OQWhereVisitor<? extends T> visitor) {
		return visitor.visit(this);
	}

}
