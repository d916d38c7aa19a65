/*
 * Common supertype of where-clause nodes, each accepting an OQWhereVisitor.
 */
package fr.brarivan.oslc.query.where;

import fr.brarivan.oslc.query.where.util.OQWhereVisitor;

public interface OQWhereObject {

	<T> T accept(OQWhereVisitor<? extends T> visitor);

}
