/*
 * Maps the "history" table (id, project id, format) to History entities for a single-key CRUD base
 * class, which receives the table name, the columns and "id" as key column. The base class calls
 * the setter hooks below. insertSetter binds values in COLUMNS order, and updateSetter binds the
 * two non-key columns followed by the id.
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

@Repository
public class HistoryRepository extends AbstractSinglePKRepository<IHistory, UUID> implements IHistoryRepository {

	private static final String[] COLUMNS = new String[] { "id", "project_id", "format" };

	/**
	 * Reads by position, so it relies on rows listing their columns in COLUMNS order.
	 */
	private static final RowMapper<IHistory> ROW_MAPPER = new RowMapper<IHistory>() {


		@Override
		public IHistory mapRow(ResultSet rs, int rowNum) throws SQLException {

			UUID id = UUID.fromString(rs.getString(1));
			String projectId = rs.getString(2);
			String format = rs.getString(3);

			return new History(id, projectId, format);
		}
	};

	public HistoryRepository(JdbcTemplate jdbcTemplate) {
		super(jdbcTemplate, "history", COLUMNS, COLUMNS[0]);
	}

	@Override
	protected PreparedStatementSetter idClauseSetter(UUID id) {
		return new ArgumentPreparedStatementSetter(new Object[] { id });
	}

	@Override
	protected PreparedStatementSetter deleteSetter(IHistory entity) {
		return new ArgumentPreparedStatementSetter(new Object[] { entity.getId() });
	}

	@Override
	protected PreparedStatementSetter insertSetter(IHistory entity) {
		return new ArgumentPreparedStatementSetter(
				new Object[] { entity.getId(), entity.getProjectId(), entity.getFormat() });
	}

	@Override
	protected PreparedStatementSetter updateSetter(IHistory entity) {
		// The id is bound last, after the two updated columns.
		return new ArgumentPreparedStatementSetter(
				new Object[] { entity.getProjectId(), entity.getFormat(), entity.getId() });
	}

	protected RowMapper<IHistory> rowMapper() {
		return ROW_MAPPER;
	}

	/**
	 * Binds all ids as one uuid array in the first placeholder, so the statement must compare id
	 * against an array, as with ANY(?). An empty list gives an empty array.
	 */
	protected PreparedStatementSetter idListClauseSetter(List<UUID> idList) {

		return new PreparedStatementSetter() {
			@Override
			public void setValues(PreparedStatement ps) throws SQLException {
				// The Java UUIDs are passed as an SQL array of UUID
				ps.setArray(1, ps.getConnection().createArrayOf("UUID", idList.toArray()));
			}
		};
	}

}
