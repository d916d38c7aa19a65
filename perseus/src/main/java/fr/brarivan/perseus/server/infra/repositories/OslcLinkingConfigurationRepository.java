/*
 * Persists per-project OSLC linking configurations in oslc_linking_configurations, keyed by a UUID
 * uid, with the configuration held as a string beside an enabled flag. The position-based
 * ROW_MAPPER reads rows from the base class queries and from getByProjectId. The setters bind the
 * entity's values for the inherited insert, update and delete.
 */
package fr.brarivan.perseus.server.infra.repositories;

import fr.brarivan.perseus.server.IOslcLinkingConfiguration;
import fr.brarivan.perseus.server.common.infra.repositories.AbstractSinglePKRepository;
import fr.brarivan.perseus.server.infra.entities.OslcLinkingConfiguration;
import fr.brarivan.perseus.server.repositories.IOslcLinkingConfigurationRepository;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class OslcLinkingConfigurationRepository
		extends AbstractSinglePKRepository<IOslcLinkingConfiguration, UUID>
		implements IOslcLinkingConfigurationRepository {

	/**
	 * Column positions as ROW_MAPPER reads them, matching COLUMNS and the explicit select list in
	 * getByProjectId.
	 */
	private static final int UID = 1;
	private static final int PROJECT_ID = 2;
	private static final int CONFIGURATION = 3;
	private static final int ENABLED = 4;

	private static final String[] COLUMNS = new String[] { "uid", "project_id",
			"configuration", "enabled"};

	private static final RowMapper<IOslcLinkingConfiguration> ROW_MAPPER = new RowMapper<IOslcLinkingConfiguration>() {

		@Override
		public OslcLinkingConfiguration mapRow(ResultSet rs, int rowNum)
				throws SQLException {
			OslcLinkingConfiguration res = new OslcLinkingConfiguration(false);
			res.setId(UUID.fromString(rs.getString(UID)));
			res.setProjectId(rs.getString(PROJECT_ID));
			res.setConfiguration(rs.getString(CONFIGURATION));
			// rs.getBoolean returns false for a NULL enabled column.
			res.setEnabled(rs.getBoolean(ENABLED));
			return res;
		}

	};

	public OslcLinkingConfigurationRepository(JdbcTemplate jdbcTemplate) {
		super(jdbcTemplate, "oslc_linking_configurations", COLUMNS, COLUMNS[0]);
	}

	public Optional<IOslcLinkingConfiguration> getByProjectId(
			String projectId) {
		String sql = "SELECT uid, project_id, configuration, enabled FROM oslc_linking_configurations c\n"
				+ "WHERE c.project_id = ?\n";
		// Try-with-resources closes the stream, releasing the result set once the first row is
		// taken; if one project has several configurations, the first in database order wins.
		try (Stream<IOslcLinkingConfiguration> s = jdbcTemplate.queryForStream(sql, ROW_MAPPER, projectId)) {
			return s.findFirst();
		}
	}

	@Override
	protected PreparedStatementSetter idClauseSetter(UUID id) {
		return new ArgumentPreparedStatementSetter(new Object[] {id});
	}

	@Override
	protected PreparedStatementSetter deleteSetter(IOslcLinkingConfiguration entity) {
		return new ArgumentPreparedStatementSetter(new Object[] {entity.getId()});
	}

	@Override
	protected PreparedStatementSetter insertSetter(IOslcLinkingConfiguration entity) {
		// Values follow COLUMNS order: uid, project_id, configuration, enabled.
		return new ArgumentPreparedStatementSetter(
				new Object[] { entity.getId(), entity.getProjectId(), entity.getConfiguration(), entity.isEnabled() });
	}

	@Override
	protected PreparedStatementSetter updateSetter(IOslcLinkingConfiguration entity) {
		// The id moves to the end, after the three values being written: project_id,
		// configuration, enabled, then uid.
		return new ArgumentPreparedStatementSetter(
				new Object[] { entity.getProjectId(), entity.getConfiguration(), entity.isEnabled(), entity.getId() });
	}

	protected PreparedStatementSetter idListClauseSetter(List<UUID> idList) {
		return new PreparedStatementSetter() {

			@Override
			public void setValues(PreparedStatement ps) throws SQLException {
				// The ids go as one UUID array into a single parameter.
				ps.setArray(1, ps.getConnection().createArrayOf("UUID", idList.toArray()));
			}

		};
	}

	protected RowMapper<IOslcLinkingConfiguration> rowMapper() {
		return ROW_MAPPER;
	}

}
