package fr.brarivan.perseus.server.common.infra.repositories;

import fr.brarivan.perseus.server.common.infra.entities.AbstractMutableEntity;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.springframework.dao.DataAccessException;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;

/**
 * JDBC based implementation of the {@link ListCrudRepository} operations.
 *
 * @param <T> The type of the entities managed by the repository.
 * @param <U> The type of the IDs used to identifies the entities managed by the repository.
 */
public abstract class AbstractListCrudRepository<T, U> implements ListCrudRepository<T, U> {

	protected static final String QUESTION_MARK = "?";

	protected static final String COMMA = ","; //$NON-NLS-1$

	protected static final String TYPE_JSONB = "jsonb"; //$NON-NLS-1$

	/**
	 * Reads the single row of a COUNT query; the query always yields exactly one row, so next() is
	 * not checked.
	 */
	protected static final ResultSetExtractor<Long> COUNT_EXTRACTOR = new ResultSetExtractor<Long>() {

		@Override
		public Long extractData(ResultSet rs) throws SQLException, DataAccessException {
			rs.next();
			return rs.getLong(1);
		}

	};

	/**
	 * Reads the single boolean row of a SELECT EXISTS query, which always returns one row.
	 */
	protected static final ResultSetExtractor<Boolean> EXIST_EXTRACTOR = new ResultSetExtractor<Boolean>() {

		@Override
		public Boolean extractData(ResultSet rs) throws SQLException, DataAccessException {
			rs.next();
			return rs.getBoolean(1);
		}

	};

	protected final JdbcTemplate jdbcTemplate;

	/**
	 * The name of the table managed by the repository.
	 */
	protected final String tableName;

	/**
	 * The columns in the main table managed by the repository.
	 */
	protected final List<String> columns;

	/**
	 * The columns that make up the ID in the given order.
	 */
	protected final List<String> idColumns;

	/**
	 * Column names and the table name are put into SQL text as-is, so they must be fixed
	 * identifiers. Every entry of idColumns is expected to also appear in columns.
	 */
	public AbstractListCrudRepository(JdbcTemplate jdbcTemplate, String tableName, String[] columns, String[] idColumns) {
		this.jdbcTemplate = Objects.requireNonNull(jdbcTemplate);
		this.tableName = Objects.requireNonNull(tableName);
		this.columns = Arrays.asList(columns);
		this.idColumns = Arrays.asList(idColumns);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.springframework.data.repository.ListCrudRepository#save(java.lang.Object)
	 */
	@Override
	public <S extends T> S save(S entity) {
		// Only mutable entities can be updated here; any other entity is always inserted, so
		// saving it twice tries to insert the same key again.
		if (entity instanceof AbstractMutableEntity ent) {
			if (ent.isNew()) {
				String sql = getInsertSingleStatement();
				jdbcTemplate.update(sql, insertSetter(entity));
				// Marked only after the update returns, so a failed insert leaves the entity new
				// and a retry inserts again.
				ent.markSaved();
			} else {
				String sql = getUpdateSingleStatement();
				jdbcTemplate.update(sql, updateSetter(entity));
			}
		} else {
			String sql = getInsertSingleStatement();
			jdbcTemplate.update(sql, insertSetter(entity));
		}
		return entity;
	}

	/**
	 * Non-id columns go in SET and id columns in WHERE, so updateSetter must bind values in that
	 * order. For example, columns [id, name, data] and id [id] give "UPDATE t SET name = ?,data =
	 * ? WHERE id = ?".
	 */
	protected String getUpdateSingleStatement() {
		return String
				.format("UPDATE %s SET %s WHERE %s", //$NON-NLS-1$
						tableName, //
						this.columns //
								.stream() //
								.filter(c -> !this.idColumns.contains(c)) //
								.map(c -> c + " = ?") //$NON-NLS-1$
								.collect(Collectors.joining(COMMA)), //
						this.idColumns //
								.stream() //
								.map(c -> c + " = ?") //$NON-NLS-1$
								.collect(Collectors.joining(" AND "))); //$NON-NLS-1$
	}

	/**
	 * Placeholders follow the order of columns, which insertSetter must match.
	 */
	protected String getInsertSingleStatement() {
		return String.format("INSERT INTO %s (%s) VALUES (%s)", tableName, //$NON-NLS-1$
				this.columns.stream().collect(Collectors.joining(COMMA)), //
				this.columns.stream().map(e -> QUESTION_MARK).collect(Collectors.joining(COMMA)));
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.springframework.data.repository.ListCrudRepository#saveAll(java.lang.Iterable)
	 */
	@Override
	public <S extends T> List<S> saveAll(Iterable<S> entities) {
		// Copied into a mutable list so the entities to insert can be removed from it.
		List<S> toSave = StreamSupport.stream(entities.spliterator(), false).collect(Collectors.toList());
		List<S> toInsert = toSave.stream().filter(entity -> //
		!(entity instanceof AbstractMutableEntity)
				|| ((AbstractMutableEntity) entity).isNew()) //
				.toList();
		// removeAll uses equals, so an entity equal to one being inserted is dropped from the
		// updates as well.
		toSave.removeAll(toInsert);
		List<S> result = new ArrayList<S>();
		// Inserts come first in the result, then updates, so the result order can differ from the
		// input order.
		result.addAll(insertAll(toInsert));
		result.addAll(toSave.stream().map(this::save).toList());
		return result;
	}

	/**
	 * Every entity is inserted in one batch. Mutable entities are marked saved only after the
	 * whole batch returns.
	 */
	private <S extends T> List<S> insertAll(Iterable<S> entities) {
		List<S> toInsert = StreamSupport.stream(entities.spliterator(), false).toList();
		String sql = getInsertSingleStatement();
		jdbcTemplate.batchUpdate(sql, batchSetter(toInsert, this::insertSetter));
		List<S> result = new ArrayList<>();
		entities.forEach(e -> {
			if (e instanceof AbstractMutableEntity<?> ame) {
				ame.markSaved();
			}
			result.add(e);
		});
		return result;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.springframework.data.repository.ListCrudRepository#count()
	 */
	@Override
	public long count() {
		// The table name is formatted into the SQL, so it is not bound as a parameter.
		return jdbcTemplate.query(String.format("SELECT COUNT(*) FROM %s", tableName), COUNT_EXTRACTOR); //$NON-NLS-1$
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.springframework.data.repository.ListCrudRepository#deleteAll()
	 */
	@Override
	public void deleteAll() {
		jdbcTemplate.update(String.format("DELETE FROM %s", tableName)); //$NON-NLS-1$
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.springframework.data.repository.ListCrudRepository#delete(java.lang.Object)
	 */
	@Override
	public void delete(T entity) {
		String sql = String.format("DELETE FROM %s WHERE %s", tableName, idColumnsClause()); //$NON-NLS-1$
		jdbcTemplate.update(sql, deleteSetter(entity));
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.springframework.data.repository.ListCrudRepository#deleteAll(java.lang.Iterable)
	 */
	@Override
	public void deleteAll(Iterable<? extends T> entities) {
		List<? extends T> toSave = StreamSupport//
				.stream(entities.spliterator(), false)//
				.toList();
		String sql = String.format("DELETE FROM %s WHERE %s", tableName, idColumnsClause()); //$NON-NLS-1$
		jdbcTemplate.batchUpdate(sql, batchSetter(toSave, this::deleteSetter));
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.springframework.data.repository.ListCrudRepository#findAll()
	 */
	@Override
	public List<T> findAll() {
		// Only the first two format arguments are used; the id clause passed after them is
		// ignored, so every row is returned.
		String sql = String.format("SELECT %s FROM %s", columns.stream().collect(Collectors.joining(COMMA)), //$NON-NLS-1$
				tableName, idColumnsClause());
		return jdbcTemplate.query(sql, rowMapper());
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.springframework.data.repository.ListCrudRepository#findById(java.lang.Object)
	 */
	@Override
	public Optional<T> findById(U id) {
		String sql = String.format("SELECT %s FROM %s WHERE %s", columns.stream().collect(Collectors.joining(COMMA)), //$NON-NLS-1$
				tableName, idColumnsClause());
		List<T> results = jdbcTemplate.query(sql, idClauseSetter(id), rowMapper());
		// A single id should match at most one row; more than one means idColumns do not form a
		// unique key.
		if (results.size() > 1) {
			throw new IllegalStateException("Developer error: findById found more than 1 entity for id " + id); //$NON-NLS-1$
		}
		return results.isEmpty() ? Optional.empty() : Optional.of(results.get(0));
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.springframework.data.repository.ListCrudRepository#existsById(java.lang.Object)
	 */
	@Override
	public boolean existsById(U id) {
		String sql = String.format("SELECT EXISTS (SELECT * FROM %s WHERE %s)", tableName, //$NON-NLS-1$
				idColumnsClause());
		return jdbcTemplate.query(sql, idClauseSetter(id), EXIST_EXTRACTOR);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.springframework.data.repository.ListCrudRepository#deleteById(java.lang.Object)
	 */
	@Override
	public void deleteById(U id) {
		String sql = String.format("DELETE FROM %s WHERE %s", tableName, idColumnsClause()); //$NON-NLS-1$
		jdbcTemplate.update(sql, idClauseSetter(id));
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.springframework.data.repository.ListCrudRepository#deleteAllById(java.lang.Iterable)
	 */
	@Override
	public void deleteAllById(Iterable<? extends U> ids) {
		List<? extends U> toDelete = StreamSupport//
				.stream(ids.spliterator(), false)//
				.toList();
		String sql = String.format("DELETE FROM %s WHERE %s", tableName, idColumnsClause()); //$NON-NLS-1$
		jdbcTemplate.batchUpdate(sql, batchSetter(toDelete, this::idClauseSetter));
	}

	/**
	 * Joins the id columns with AND in idColumns order, for example "a = ? AND b = ?"; setters
	 * must bind the id parts in that same order.
	 */
	protected String idColumnsClause() {
		return idColumns.stream().map(e -> e + " = ?").collect(Collectors.joining(" AND ")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// PreparedStatementSetter implementations.
	///////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * @param id
	 * @return A {@link PreparedStatementSetter} used with a select or delete statement where the
	 *         single ID clause is the where clause.
	 */
	protected abstract PreparedStatementSetter idClauseSetter(U id);

	/**
	 * @param entity
	 * @return A {@link PreparedStatementSetter} used with a insert statement.
	 */
	protected abstract PreparedStatementSetter insertSetter(T entity);

	/**
	 * @param entity
	 * @return A {@link PreparedStatementSetter} used with a update statement where the ID in the
	 *         entity is also the where clause.
	 */
	protected abstract PreparedStatementSetter updateSetter(T entity);

	/**
	 * @param entity
	 * @return A {@link PreparedStatementSetter} used with a delete statement where the ID in the
	 *         entity is also the where clause.
	 */
	protected abstract PreparedStatementSetter deleteSetter(T entity);

	/**
	 * @return A {@link RowMapper} implementation that allows loading an object of this type from a
	 *         Statement (optionally a join involving associations).
	 */
	protected abstract RowMapper<T> rowMapper();

	/**
	 * @param <V>
	 * @param values
	 * @param pssProvider
	 * @return A {@link BatchPreparedStatementSetter} implementation for the given data and provider
	 *         of individual {@link PreparedStatementSetter}s.
	 */
	<V> BatchPreparedStatementSetter batchSetter(List<V> values, Function<V, PreparedStatementSetter> pssProvider) {
		// The list is read by index on each batch row, so it must not change until the batch has
		// run.
		return new BatchPreparedStatementSetter() {
			@Override
			public void setValues(PreparedStatement ps, int i) throws SQLException {
				pssProvider.apply(values.get(i)).setValues(ps);
			}

			@Override
			public int getBatchSize() {
				return values.size();
			}
		};
	}

	/**
	 * @param sort
	 * @return An SQL "order by" clause for the given {@link Sort}.
	 */
	protected String toOrderBy(Sort sort) {
		// Property names are written directly into the SQL and must be column names. An unsorted
		// Sort yields an empty string, because joining adds the prefix only when there is at least
		// one element.
		return StreamSupport//
				.stream(sort.spliterator(), false)//
				.map(order -> {
					StringBuilder sb = new StringBuilder();
					sb.append(order.getProperty()).append(' ').append(order.getDirection());
					if (order.getNullHandling() != null) {
						switch (order.getNullHandling()) {
						case NULLS_FIRST:
							sb.append(" NULLS FIRST"); //$NON-NLS-1$
							break;
						case NULLS_LAST:
							sb.append(" NULLS LAST"); //$NON-NLS-1$
							break;
						default:
							break;
						}
					}
					return sb.toString();
				})//
				.collect(Collectors.joining(", ", "\nORDER BY ", "")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param pageable
	 * @return An SQL "order by" clause when the given {@link Pageable} is sorted, followed by the
	 *         "limit" and "offset" clause that match it.
	 */
	protected String toPagingClause(Pageable pageable) {
		// Without a sort, rows come back in no guaranteed order, so pages may overlap or skip
		// rows.
		if (pageable.getSort().isSorted()) {
			String orderBy = toOrderBy(pageable.getSort());
			// For a page size of 20 on page 2, this gives "LIMIT 20 OFFSET 40".
			return String.format("%s\nLIMIT %d OFFSET %d", orderBy, pageable.getPageSize(), //$NON-NLS-1$
					pageable.getOffset());
		}
		return String.format("\nLIMIT %d OFFSET %d", pageable.getPageSize(), pageable.getOffset()); //$NON-NLS-1$
	}
}
