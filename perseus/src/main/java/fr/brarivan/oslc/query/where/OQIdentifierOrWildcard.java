package fr.brarivan.oslc.query.where;

/**
 * Property identifier or wildcard of a where clause.
 */
public interface OQIdentifierOrWildcard extends OQWhereObject {
}
