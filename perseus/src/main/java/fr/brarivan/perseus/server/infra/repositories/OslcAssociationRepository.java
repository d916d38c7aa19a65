/*
 * Persists a project's OSLC service-provider associations in oslc_associations, keyed by a UUID
 * uid. Rows are read by the shared ROW_MAPPER, which takes columns by position and parses the
 * options column from JSON text into a tree. The insert and update setters do the reverse, turning
 * the options tree into a jsonb PGobject and binding the other fields beside it. Lookups by
 * project and by friend key return every matching row.
 */
package fr.brarivan.perseus.server.infra.repositories;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.IOslcAssociation;
import fr.brarivan.perseus.server.common.infra.repositories.AbstractSinglePKRepository;
import fr.brarivan.perseus.server.infra.entities.OslcAssociation;
import fr.brarivan.perseus.server.repositories.IOslcAssociationRepository;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.postgresql.util.PGobject;
import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class OslcAssociationRepository extends AbstractSinglePKRepository<IOslcAssociation, UUID>
		implements IOslcAssociationRepository {

	/**
	 * Column positions as ROW_MAPPER reads them; they follow COLUMNS.
	 */
	private static final int UID = 1;
	private static final int PROJECT_ID = 2;
	private static final int SERVICE_PROVIDER_URI = 3;
	private static final int SERVICE_PROVIDER_TITLE = 4;
	private static final int FRIEND_KEY = 5;
	private static final int OPTIONS = 6;

	private static final String[] COLUMNS = new String[] { "uid", "project_id", "service_provider_uri",
			"service_provider_title", "oauth_friend_key", "options" };

	private static final RowMapper<IOslcAssociation> ROW_MAPPER = new RowMapper<IOslcAssociation>() {

		// The mapper keeps its own ObjectMapper because, being created in a static field, it
		// cannot reach the instance one used for writing.
		private ObjectMapper om = new ObjectMapper();

		@Override
		public OslcAssociation mapRow(ResultSet rs, int rowNum) throws SQLException {
			OslcAssociation res = new OslcAssociation(false);
			res.setId(UUID.fromString(rs.getString(UID)));
			res.setProjectId(rs.getString(PROJECT_ID));
			res.setServiceProviderURI(rs.getString(SERVICE_PROVIDER_URI));
			res.setServiceProviderTitle(rs.getString(SERVICE_PROVIDER_TITLE));
			res.setFriendKey(rs.getString(FRIEND_KEY));
			String options = rs.getString(OPTIONS);
			// A NULL options column leaves the options unset instead of failing; text that is not
			// valid JSON is rethrown as IllegalStateException.
			if (options != null) {
				try {
					res.setOptions(om.reader().readTree(options));
				} catch (JsonProcessingException e) {
					throw new IllegalStateException(e);
				}
			}
			return res;
		}

	};

	private ObjectMapper om = new ObjectMapper();

	public OslcAssociationRepository(JdbcTemplate jdbcTemplate) {
		super(jdbcTemplate, "oslc_associations", COLUMNS, COLUMNS[0]);
	}

	public List<IOslcAssociation> getByProjectId(String projectId) {
		// SELECT * feeds a mapper that reads by position, so the table's column order must match
		// the index constants.
		String sql = "SELECT * FROM oslc_associations a\n" + "WHERE a.project_id = ?\n";
		try (Stream<IOslcAssociation> s = jdbcTemplate.queryForStream(sql, ROW_MAPPER, projectId)) {
			return s.toList();
		}
	}

	public List<IOslcAssociation> getByFriendKey(String friendKey) {
		String sql = "SELECT * FROM oslc_associations a\n" + "WHERE a.oauth_friend_key = ?\n";
		try (Stream<IOslcAssociation> s = jdbcTemplate.queryForStream(sql, ROW_MAPPER, friendKey)) {
			return s.toList();
		}
	}

	public boolean exists(String projectId) {
		String sql = "SELECT EXISTS(SELECT a.uid FROM oslc_associations a\n" + "WHERE a.project_id = ?)\n";
		// EXISTS always returns one boolean row, so queryForObject yields true or false for the
		// project.
		return jdbcTemplate.queryForObject(sql, Boolean.class, projectId);
	}

	@Override
	protected PreparedStatementSetter idClauseSetter(UUID id) {
		return new ArgumentPreparedStatementSetter(new Object[] { id });
	}

	@Override
	protected PreparedStatementSetter deleteSetter(IOslcAssociation entity) {
		return new ArgumentPreparedStatementSetter(new Object[] { entity.getId() });
	}

	@Override
	protected PreparedStatementSetter insertSetter(IOslcAssociation entity) {
		// Null options are bound as SQL null; otherwise the JSON text is wrapped with the jsonb
		// type so the database receives it as jsonb.
		PGobject options = null;
		if (entity.getOptions() != null) {
			try {
				String optionsString = om.writeValueAsString(entity.getOptions());
				options = new PGobject();
				options.setType("jsonb");
				options.setValue(optionsString);
			} catch (JsonProcessingException | SQLException e) {
				throw new IllegalStateException(e);
			}
		}
		// Parameter order follows COLUMNS: uid, project_id, service_provider_uri,
		// service_provider_title, oauth_friend_key, options.
		return new ArgumentPreparedStatementSetter(new Object[] { entity.getId(), entity.getProjectId(),
				entity.getServiceProviderURI(), entity.getServiceProviderTitle(), entity.getFriendKey(), options });
	}

	@Override
	protected PreparedStatementSetter updateSetter(IOslcAssociation entity) {
		PGobject options = null;
		if (entity.getOptions() != null) {
			try {
				String optionsString = om.writeValueAsString(entity.getOptions());
				options = new PGobject();
				options.setType("jsonb");
				options.setValue(optionsString);
			} catch (JsonProcessingException | SQLException e) {
				throw new IllegalStateException(e);
			}
		}
		// Same values as the insert except the id, which moves from first to last, after the five
		// values being written.
		return new ArgumentPreparedStatementSetter(new Object[] { entity.getProjectId(),
				entity.getServiceProviderURI(), entity.getServiceProviderTitle(), entity.getFriendKey(), options,
				entity.getId() });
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

	protected RowMapper<IOslcAssociation> rowMapper() {
		return ROW_MAPPER;
	}

}
