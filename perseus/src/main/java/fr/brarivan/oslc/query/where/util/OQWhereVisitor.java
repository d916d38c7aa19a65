/*
 * Extends the value visitor with overloads for where-clause nodes, so one implementation handles
 * both the clause structure and the values inside it, returning the same type T throughout.
 */
package fr.brarivan.oslc.query.where.util;

import fr.brarivan.oslc.query.where.OQCompoundTerm;
import fr.brarivan.oslc.query.where.OQIdentifierOrWildcard;
import fr.brarivan.oslc.query.where.OQScopedTerm;
import fr.brarivan.oslc.query.where.OQSimpleTerm;
import fr.brarivan.oslc.query.where.OQTerm;
import fr.brarivan.oslc.query.where.OQTermComp;
import fr.brarivan.oslc.query.where.OQTermIn;
import fr.brarivan.oslc.query.where.OQWhere;
import fr.brarivan.oslc.query.where.OQWildcard;

public interface OQWhereVisitor<T> extends OQValueVisitor<T> {
	T visit(OQWhere where);
	/**
	 * As with the value overloads, an argument typed only as OQTerm reaches this overload,
	 * whatever its runtime class.
	 */
	T visit(OQTerm term);
	T visit(OQScopedTerm scopedTerm);
	T visit(OQCompoundTerm compoundTerm);
	T visit(OQTermComp term);
	T visit(OQTermIn termIn);
	T visit(OQSimpleTerm simpleTerm);
	T visit(OQWildcard wildcard);
	T visit(OQIdentifierOrWildcard identifierOrWildcard);
}
