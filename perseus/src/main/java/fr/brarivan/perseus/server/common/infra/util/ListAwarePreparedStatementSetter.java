package fr.brarivan.perseus.server.common.infra.util;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;

import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.SqlParameterValue;

/**
 * Acts as {@link org.springframework.jdbc.core.ArgumentPreparedStatementSetter}, except that a
 * {@link org.springframework.jdbc.core.SqlParameterValue} holding a {@link java.util.Collection} is set as a SQL array
 * whose element type is the parameter's type name.
 */
public class ListAwarePreparedStatementSetter extends ArgumentPreparedStatementSetter {

	/**
	 * Creates a new {@link ListAwarePreparedStatementSetter} for the specified args.
	 *
	 * @param args the arguments to set
	 */
	public ListAwarePreparedStatementSetter(Collection<?> args) {
		// The collection order becomes the parameter order, so it should be an ordered collection
		// such as a list.
		super(args.toArray());
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see org.springframework.jdbc.core.ArgumentPreparedStatementSetter#doSetValue(java.sql.PreparedStatement, int,
	 *      java.lang.Object)
	 */
	@Override
	protected void doSetValue(PreparedStatement ps, int parameterPosition, Object argValue) throws SQLException {
		if(argValue instanceof SqlParameterValue paramValue && paramValue.getValue() instanceof Collection coll) {
			// The parameter's type name is used as the array element type, so a SqlParameterValue
			// wrapping a collection must carry the element type name, not the array type.
			ps.setArray(parameterPosition, ps.getConnection().createArrayOf(paramValue.getTypeName(), coll.toArray()));
		} else {
			// Everything else, including a SqlParameterValue whose value is not a collection,
			// keeps the default handling.
			super.doSetValue(ps, parameterPosition, argValue);
		}
	}
}
