package fr.brarivan.perseus.server.common.infra.util;

import java.sql.Array;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.SqlTypeValue;

/**
 * A SqlTypeValue that can be used for postgres array values.
 *
 */
public final class ArraySqlTypeValue implements SqlTypeValue {

	/**
	 * Name of the SQL element type handed to createArrayOf; the sqlType and typeName passed to
	 * setTypeValue are ignored in favour of it.
	 */
	private final String innerType;

	private final Object[] values;

	/**
	 * Instantiates a new {@link ArraySqlTypeValue}. Do not use directly, use explicit {@link Builder}.
	 *
	 * @param innerType
	 *            The name of the type inside of the array, to call
	 *            {@link java.sql.Connection#createArrayOf(String, Object[])} with.
	 * @param values
	 *            The values
	 * @see ArraySqlTypeValue.Builder
	 */
	private ArraySqlTypeValue(String innerType, Object[] values) {
		// A null type name fails here at construction rather than later inside the driver when the
		// statement is set.
		this.innerType = Objects.requireNonNull(innerType);
		// The array is kept by reference, so changes the caller makes to it before the statement
		// runs are what get sent.
		this.values = values;
	}

	/**
	 * Instantiates a new {@link ArraySqlTypeValue}. Do not use directly, use explicit {@link Builder}.
	 *
	 * @param innerType
	 *            The name of the type inside of the array, to call
	 *            {@link java.sql.Connection#createArrayOf(String, Object[])} with.
	 * @param values
	 *            The values
	 * @see ArraySqlTypeValue.Builder
	 */
	private ArraySqlTypeValue(String innerType, List<?> values) {
		this.innerType = Objects.requireNonNull(innerType);
		// A null list stays null rather than becoming an empty array, so null and empty remain
		// distinct when the array is created.
		this.values = (values == null) ? null : values.toArray();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see org.springframework.jdbc.core.SqlTypeValue#setTypeValue(java.sql.PreparedStatement, int, int,
	 *      java.lang.String)
	 */
	@Override
	public void setTypeValue(PreparedStatement ps, int paramIndex, int sqlType, String typeName) throws SQLException {
		// The array is created from the statement's own connection, so it is bound to the same
		// session that executes the query; a null values array is passed on as is.
		final Array array = ps.getConnection().createArrayOf(innerType, values);
		ps.setArray(paramIndex, array);
	}

	/**
	 * A builder to make explicit the fact that this type is intended to be used with arrays only.
	 * @see ArraySqlTypeValue
	 */
	public static final class Builder {
		
		/** The name of the type inside of the array, to call {@link java.sql.Connection#createArrayOf(String, Object[])} with. */
		private final String innerType;
		
		/**
		 * Instantiates a new {@link Builder}.
		 * @param innerType The name of the type inside of the array, to call {@link java.sql.Connection#createArrayOf(String, Object[])} with.
		 */
		private Builder(String innerType) {
			this.innerType = Objects.requireNonNull(innerType);
		}
		
		/**
		 * Initializes a new {@link Builder} for a SqlTypeValue based on an Array.
		 * @param innerType The name of the type inside of the array, to call {@link java.sql.Connection#createArrayOf(String, Object[])} with.
		 * @return A new {@link Builder}.
		 */
		public static Builder forArraysOfType(String innerType) {
			return new Builder(innerType);
		}

		/**
		 * Actually instantiates a new {@link ArraySqlTypeValue}.
		 *
		 * @param values The defined array values
		 * @return the built {@link ArraySqlTypeValue}
		 */
		public ArraySqlTypeValue build(Object[] values) {
			return new ArraySqlTypeValue(innerType, values);
		}

		/**
		 * Actually instantiates a new {@link ArraySqlTypeValue}.
		 *
		 * @param values The defined array values
		 * @return the built {@link ArraySqlTypeValue}
		 */
		public ArraySqlTypeValue build(List<?> values) {
			return new ArraySqlTypeValue(innerType, values);
		}
	}
}
