package fr.brarivan.oslc.query.where;

/**
 * Comparison operators of a where clause.
 */
public enum OQComparisonOp {

	EQUAL, NOT_EQUAL, LESS_THAN, GREATER_THAN, LESS_OR_EQUAL, GREATER_OR_EQUAL;

	/**
	 * Returns the enum literal corresponding to the string representation of a comparison operator as found in an OSLC
	 * query string.
	 *
	 * @param queryOp
	 *            string representation of a comparison operator as found in an OSLC query string
	 * @return enum literal corresponding to the given string
	 * @throws IllegalArgumentException
	 *             if the string is not a known comparison operator
	 */
	public static OQComparisonOp fromQueryStringOp(String queryOp) {
		// A null argument throws NullPointerException from the string switch, not
		// IllegalArgumentException.
		switch (queryOp) {
		case "=":
			return EQUAL;
		case "!=":
			return NOT_EQUAL;
		case "<":
			return LESS_THAN;
		case "<=":
			return LESS_OR_EQUAL;
		case ">":
			return GREATER_THAN;
		case ">=":
			return GREATER_OR_EQUAL;
		// Matching is exact: surrounding spaces or other spellings such as "==" land here and
		// throw.
		default:
			throw new IllegalArgumentException();
		}
	}

}
