/*
 * JDBC repository for entities whose Long key comes from a database sequence. save and saveAll
 * choose between insert and update through each entity's isNew(). A new entity first gets its key
 * from nextval on the sequence and receives it through setId, so the insert binds that key like
 * any other column. Updates and findAllById key on the single id column passed to the constructor.
 */
package fr.brarivan.perseus.server.common.infra.repositories;

import fr.brarivan.perseus.server.common.entities.ISequenceEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;

/**
 * Adds to Crud capabilities the support for entities using a Sequence as PK. New entities get
 * their id from the sequence before being inserted.
 *
 * @param <T> The type of the entities managed by the repository.
 */
public abstract class AbstractSequencePKRepository<T extends ISequenceEntity> extends AbstractSinglePKRepository<T, Long> {

	/**
	 * Kept here because the parent's copy is private; findAllById uses it.
	 */
	private final String idColumn;

	/**
	 * Name of the sequence used to compute the entity pk during insert
	 */
	private final String sequenceName;

	public AbstractSequencePKRepository(JdbcTemplate jdbcTemplate, String tableName, String[] columns, String idColumn, String sequenceName) {
		// The parent wraps idColumn into a one-element idColumns list, so every inherited WHERE
		// clause has exactly one "= ?".
		super(jdbcTemplate, tableName, columns, idColumn);
		this.idColumn = Objects.requireNonNull(idColumn);
		this.sequenceName = Objects.requireNonNull(sequenceName);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.springframework.data.repository.ListCrudRepository#findAllById(java.lang.Iterable)
	 */
	@Override
	public List<T> findAllById(Iterable<Long> ids) {
		final List<Long> idList;
		// A List argument is used as given, without copying; any other Iterable is collected
		// first.
		if (ids instanceof List) {
			idList = (List<Long>) ids;
		} else {
			idList = StreamSupport//
					.stream(ids.spliterator(), false)//
					.toList();
		}
		// An empty id list returns an empty result without querying the database.
		if (idList.isEmpty()) {
			return List.of();
		}
		// For columns {id, name}, table t and idColumn id this gives "SELECT id,name FROM t WHERE
		// id = ANY(?)", so idListClauseSetter must bind the whole list as one parameter.
		String sql = String.format("SELECT %s FROM %s WHERE %s = ANY(?)", //$NON-NLS-1$
				columns.stream().collect(Collectors.joining(COMMA)), //
				tableName, idColumn);
		return jdbcTemplate.query(sql, idListClauseSetter(idList), rowMapper());
	}

	@Override
	protected abstract PreparedStatementSetter idListClauseSetter(List<Long> ids);

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.springframework.data.repository.ListCrudRepository#save(java.lang.Object)
	 */
	@Override
	public <S extends T> S save(S entity) {
		if (entity.isNew()) {
			// The sequence name is bound as a query parameter rather than formatted into the SQL.
			long seqId = jdbcTemplate.queryForObject("SELECT nextval(?)", Long.class, sequenceName); //$NON-NLS-1$
			String sql = String.format("INSERT INTO %s (%s) VALUES (%s)", tableName, //$NON-NLS-1$
					columns.stream().collect(Collectors.joining(COMMA)), //
					columns.stream().map(e -> QUESTION_MARK).collect(Collectors.joining(COMMA)));
			// The id is set before insertSetter is called, so the inserted row carries the
			// sequence value.
			entity.setId(seqId);
			jdbcTemplate.update(sql, insertSetter(entity));
		} else {
			// For columns {id, name, age} and idColumn id this gives "UPDATE t SET name = ?,age =
			// ? WHERE id = ?". updateSetter must bind the non-id values in column order, then the
			// id.
			String sql = String.format("UPDATE %s SET %s WHERE %s", //$NON-NLS-1$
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
			jdbcTemplate.update(sql, updateSetter(entity));
		}
		return entity;
	}

	@Override
	public <S extends T> List<S> saveAll(Iterable<S> entities) {
		List<S> toCreate = new ArrayList<>();
		List<S> toUpdate = new ArrayList<>();
		// Each group keeps the input order of its entities.
		for (S entity : entities) {
			if (entity.isNew()) {
				toCreate.add(entity);
			} else {
				toUpdate.add(entity);
			}
		}
		List<S> result = new ArrayList<>(toCreate.size() + toUpdate.size());
		if (!toCreate.isEmpty()) {
			// Each new entity costs one nextval round trip, and every id is assigned before the
			// batch insert starts.
			toCreate.stream().forEach(newSF -> {
				final long seqId = jdbcTemplate.queryForObject("SELECT nextval(?)", Long.class, sequenceName); //$NON-NLS-1$
				newSF.setId(seqId);
			});
			String sql = String.format("INSERT INTO %s (%s) VALUES (%s)", tableName, //$NON-NLS-1$
					columns.stream().collect(Collectors.joining(COMMA)), //
					columns.stream().map(e -> QUESTION_MARK).collect(Collectors.joining(COMMA)));
			// Batch index i binds toCreate.get(i) through insertSetter.
			jdbcTemplate.batchUpdate(sql, batchSetter(toCreate, this::insertSetter));
		}
		if (!toUpdate.isEmpty()) {
			String sql = String.format("UPDATE %s SET %s WHERE %s", //$NON-NLS-1$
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
			jdbcTemplate.batchUpdate(sql, batchSetter(toUpdate, this::updateSetter));
		}
		// Created entities come before updated ones, so input [existing A, new B] returns [B, A].
		result.addAll(toCreate);
		result.addAll(toUpdate);
		return result;
	}
}
