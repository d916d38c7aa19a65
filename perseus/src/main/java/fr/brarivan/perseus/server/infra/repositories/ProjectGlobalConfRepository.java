/*
 * Maps the project_global_conf table to IProjectGlobalConf entities for the shared single-key
 * repository base class. The table's only column, project_id, is also its key. The subclass
 * supplies a row mapper and the bind values for id lookups, id-list lookups, inserts and deletes,
 * and every one of them binds just the project id. Updates are refused because a row has no column
 * besides its key.
 */
package fr.brarivan.perseus.server.infra.repositories;

import fr.brarivan.perseus.server.IProjectGlobalConf;
import fr.brarivan.perseus.server.common.infra.repositories.AbstractSinglePKRepository;
import fr.brarivan.perseus.server.infra.entities.ProjectGlobalConf;
import fr.brarivan.perseus.server.repositories.IProjectGlobalConfRepository;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * Repository for {@link IProjectGlobalConf}.
 */
@Repository
public class ProjectGlobalConfRepository
		extends AbstractSinglePKRepository<IProjectGlobalConf, String>
		implements IProjectGlobalConfRepository {

	/**
	 * JDBC column indexes start at 1, so this reads the first selected column, which must be
	 * project_id.
	 */
	private static final int PROJECT_ID = 1;

	private static final String[] COLUMNS = { "project_id", };

	/**
	 * The {@link RowMapper} used to produce {@link IProjectGlobalConf} instances
	 * from {@link ResultSet} on which {@link ResultSet#next()} has already been
	 * called. Can be reused across queries and threads.
	 */
	private static final RowMapper<IProjectGlobalConf> ROW_MAPPER = new RowMapper<IProjectGlobalConf>() {

		@Override
		public ProjectGlobalConf mapRow(ResultSet rs, int rowNum) throws SQLException {
			String projectId = rs.getString(PROJECT_ID);

			return new ProjectGlobalConf(projectId);
		}
	};

	public ProjectGlobalConfRepository(JdbcTemplate jdbcTemplate) {
		// Passes the table name, its one column, and that same column as the primary key to the
		// base class.
		super(jdbcTemplate, "project_global_conf", COLUMNS, COLUMNS[0]);
	}

	@Override
	protected PreparedStatementSetter idClauseSetter(String id) {
		return new ArgumentPreparedStatementSetter(new Object[] { id });
	}

	@Override
	protected PreparedStatementSetter deleteSetter(IProjectGlobalConf entity) {
		return new ArgumentPreparedStatementSetter(new Object[] { entity.getProjectId() });
	}

	@Override
	protected PreparedStatementSetter insertSetter(IProjectGlobalConf entity) {
		return new ArgumentPreparedStatementSetter(new Object[] { entity.getProjectId() });
	}

	@Override
	protected PreparedStatementSetter updateSetter(IProjectGlobalConf entity) {
		// With the key as the only column, an update would have nothing to change, so any call
		// throws.
		throw new UnsupportedOperationException();
	}

	protected PreparedStatementSetter idListClauseSetter(List<String> idList) {
		return new PreparedStatementSetter() {

			@Override
			public void setValues(PreparedStatement ps) throws SQLException {
				// The whole id list goes into parameter 1 as one VARCHAR array, so a single
				// placeholder serves any number of ids; an empty list binds an empty array.
				ps.setArray(1, ps.getConnection().createArrayOf("VARCHAR", idList.toArray()));
			}
		};
	}

	protected RowMapper<IProjectGlobalConf> rowMapper() {
		return ROW_MAPPER;
	}

}
