/*
 * Maps histories, each with an ID, a project ID and a format, to the history table through a
 * JdbcTemplate. The single-key base repository receives the table name, the columns and the key
 * column. The setters here override its hooks to bind key, insert, update and delete parameters.
 * findByProjectId adds a lookup by project.
 */
package fr.brarivan.perseus.server.versioning.infra.repositories;

import fr.brarivan.perseus.server.common.infra.repositories.AbstractSinglePKRepository;
import fr.brarivan.perseus.server.versioning.IHistory;
import fr.brarivan.perseus.server.versioning.infra.entities.History;
import fr.brarivan.perseus.server.versioning.repositories.IHistoryRepository;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * Implementation of {@link IHistoryRepository}.
 * 
 */
@Repository
public class HistoryRepository extends AbstractSinglePKRepository<IHistory, UUID> implements IHistoryRepository {

	/** Entity columns. */
	private static final String[] COLUMNS = { "id", "project_id", "format" };
	/** Entity ID column. */
	private static final String ID_COLUMN = COLUMNS[0];

	/**
	 * Row mapper for this repository.
	 */
	private static final RowMapper<IHistory> ROW_MAPPER = new RowMapper<IHistory>() {
		@Override
		public IHistory mapRow(ResultSet rs, int rowNum) throws SQLException {
			// Columns are read by position in COLUMNS order, and the id text is parsed as a UUID.
			final var id = UUID.fromString(rs.getString(1));
			final var projectId = rs.getString(2);
			final var format = rs.getString(3);
			return new History(id, projectId, format);
		}
	};

	/**
	 * Constructor.
	 * 
	 * @param jdbcTemplate
	 *            the {@link JdbcTemplate} to work on
	 */
	public HistoryRepository(JdbcTemplate jdbcTemplate) {
		super(jdbcTemplate, "history", COLUMNS, ID_COLUMN);
	}

	/**
	 * Returns every history of the project, or an empty list when there is none; with no ORDER BY,
	 * the row order is whatever the database yields.
	 */
	public List<IHistory> findByProjectId(String projectId) {
		final String sql = "SELECT id, project_id, format FROM history h\n"
				+ "WHERE h.project_id = ?\n";
		return jdbcTemplate.query(sql, ROW_MAPPER, projectId);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * fr.brarivan.perseus.server.common.infra.repositories.AbstractSinglePKRepository#
	 * idClauseSetter(java.lang.Object)
	 */
	@Override
	protected PreparedStatementSetter idClauseSetter(UUID id) {
		return new ArgumentPreparedStatementSetter(new Object[] { id });
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * fr.brarivan.perseus.server.common.infra.repositories.AbstractSinglePKRepository#
	 * deleteSetter(java.lang.Object)
	 */
	@Override
	protected PreparedStatementSetter deleteSetter(IHistory entity) {
		return new ArgumentPreparedStatementSetter(new Object[] { entity.getId() });
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * fr.brarivan.perseus.server.common.infra.repositories.AbstractSinglePKRepository#
	 * insertSetter(java.lang.Object)
	 */
	@Override
	protected PreparedStatementSetter insertSetter(IHistory entity) {
		// Values follow COLUMNS order: id, project ID, format.
		return new ArgumentPreparedStatementSetter(new Object[] { entity.getId(), entity.getProjectId(), entity.getFormat() });
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * fr.brarivan.perseus.server.common.infra.repositories.AbstractSinglePKRepository#
	 * updateSetter(java.lang.Object)
	 */
	@Override
	protected PreparedStatementSetter updateSetter(IHistory entity) {
		// The ID comes last, after the two non-key values.
		return new ArgumentPreparedStatementSetter(new Object[] { entity.getProjectId(), entity.getFormat(), entity.getId() });
	}

	/**
	 * Sets the array of IDs of a multi-ID query.
	 */
	protected PreparedStatementSetter idListClauseSetter(final List<UUID> idList) {
		// Binds a UUID SQL array, created on the statement's own connection, to the first
		// placeholder, for a query that tests many IDs at once.
		return new PreparedStatementSetter() {

			@Override
			public void setValues(PreparedStatement ps) throws SQLException {
				ps.setArray(1, ps.getConnection().createArrayOf("UUID", idList.toArray()));
			}

		};
	}

	/**
	 * Returns the row mapper of this repository.
	 */
	protected RowMapper<IHistory> rowMapper() {
		// Returns the shared static mapper, the same one findByProjectId uses.
		return ROW_MAPPER;
	}

}
