/*
 * Declares creation methods for the where-clause node kinds, letting callers obtain new nodes
 * without naming any implementation class.
 */
package fr.brarivan.oslc.query.where;

public interface OQWhereFactory {

	OQBoolean createBoolean();

	OQCompoundTerm createCompoundTerm();

	OQDecimal createDecimal();

	OQPrefixedName createPrefixedName();

	OQScopedTerm createScopedTerm();

	OQStringValue createStringValue();

	OQTermIn createTermIn();

	OQTermComp createTermComp();

	OQUriRefEsc createUriRefEsc();

	OQWhere createWhere();

	OQWildcard createWildcard();

}
