package fr.brarivan.perseus.server.common.infra.repositories;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;

/**
 * To automatically implement some functionalities that depend on a single PK.
 *
 * @param <T> The type of the entities managed by the repository.
 * @param <U> The type of the ID used to identify the entities managed by the repository.
 *
 * @see AbstractListCrudRepository
 */
public abstract class AbstractSinglePKRepository<T, U> extends AbstractListCrudRepository<T, U> {

	private final String idColumn;

	/**
	 * Fixes the id to one column, which findAllById matches with = ANY(?).
	 */
	public AbstractSinglePKRepository(JdbcTemplate jdbcTemplate, String tableName, String[] columns, String idColumn) {
		super(jdbcTemplate, tableName, columns, new String[] { idColumn });
		this.idColumn = Objects.requireNonNull(idColumn);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.springframework.data.repository.ListCrudRepository#findAllById(java.lang.Iterable)
	 */
	@Override
	public List<T> findAllById(Iterable<U> ids) {
		final List<U> idList;
		// A List argument is used directly and not copied.
		if (ids instanceof List) {
			idList = (List<U>) ids;
		} else {
			idList = StreamSupport//
					.stream(ids.spliterator(), false)//
					.toList();
		}
		// An empty id list returns at once with no query, which also avoids binding an empty
		// array.
		if (idList.isEmpty()) {
			return List.of();
		}
		String sql = String.format("SELECT %s FROM %s WHERE %s = ANY(?)", //$NON-NLS-1$
				columns.stream().collect(Collectors.joining(COMMA)), //
				tableName, idColumn);
		return jdbcTemplate.query(sql, idListClauseSetter(idList), rowMapper());
	}

	/**
	 * Must bind the whole list as one SQL array parameter whose element type matches the id
	 * column.
	 */
	protected abstract PreparedStatementSetter idListClauseSetter(List<U> ids);

}
