package fr.brarivan.oslc.query.where;

/**
 * Literal value of a where clause.
 */
public interface OQLiteralValue extends OQValue {
}
