/*
 * Declares a generic visitor over query value kinds, with one visit overload per kind, each
 * returning a result of the implementer's chosen type T.
 */
package fr.brarivan.oslc.query.where.util;

import fr.brarivan.oslc.query.where.OQBoolean;
import fr.brarivan.oslc.query.where.OQDecimal;
import fr.brarivan.oslc.query.where.OQLiteralValue;
import fr.brarivan.oslc.query.where.OQPrefixedName;
import fr.brarivan.oslc.query.where.OQStringValue;
import fr.brarivan.oslc.query.where.OQUriRefEsc;
import fr.brarivan.oslc.query.where.OQValue;

public interface OQValueVisitor<T> {
	T visit(OQBoolean bool);
	T visit(OQDecimal decimal);
	T visit(OQStringValue string);
	T visit(OQLiteralValue literalValue);
	T visit(OQPrefixedName prefixedName);
	T visit(OQUriRefEsc uriRefEsc);
	/**
	 * Java picks overloads from the argument's compile-time type, so a value typed only as OQValue
	 * reaches this method, even if its runtime class has its own overload.
	 */
	T visit(OQValue value);
}
