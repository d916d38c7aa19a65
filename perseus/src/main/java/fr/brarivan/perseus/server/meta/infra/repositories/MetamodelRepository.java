/*
 * Persists metamodels in one PostgreSQL table and reads them back, keeping the name-to-name
 * mappings as a JSONB document. A shared row mapper turns each row into an entity, parsing the
 * mappings JSON with Jackson; the insert and update setters serialise the map back into a PGobject
 * typed as jsonb. The base class drives the generic CRUD work through the overridden setter and
 * mapper methods, while the hash queries look up metamodels by their content hash.
 */
package fr.brarivan.perseus.server.meta.infra.repositories;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.common.infra.repositories.AbstractSequencePKRepository;
import fr.brarivan.perseus.server.meta.entities.IMetamodel;
import fr.brarivan.perseus.server.meta.infra.entities.Metamodel;
import fr.brarivan.perseus.server.meta.repositories.IMetamodelRepository;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.postgresql.util.PGobject;
import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class MetamodelRepository extends AbstractSequencePKRepository<IMetamodel> implements IMetamodelRepository {

	/**
	 * JDBC positions, 1-based, matching the order of COLUMNS; insertSetter uses them directly as
	 * parameter indexes.
	 */
	private static final int UID = 1;

	private static final int NAME = 2;

	private static final int NS_URI = 3;

	private static final int NS_PREFIX = 4;

	private static final int HASH = 5;

	private static final int CREATED_ON = 6;

	private static final int MAPPINGS = 7;
	private static final String[] COLUMNS = { "uid", "name", "ns_uri", "ns_prefix", "hash", "created_on", "mappings" };

	private static final RowMapper<IMetamodel> ROW_MAPPER = new RowMapper<>() {
		@Override
		public Metamodel mapRow(ResultSet rs, int rowNum) throws SQLException {
			Metamodel res = new Metamodel();
			res.setUid(rs.getLong(UID));
			res.setName(rs.getString(NAME));
			res.setNsUri(rs.getString(NS_URI));
			res.setNsPrefix(rs.getString(NS_PREFIX));
			res.setHash(rs.getString(HASH));
			// A NULL created_on makes toInstant throw NullPointerException, so every stored row is
			// expected to carry a timestamp.
			res.setCreatedOn(rs.getTimestamp(CREATED_ON).toInstant());

			ObjectMapper om = new ObjectMapper();
			String value = rs.getString(MAPPINGS);
			// A NULL mappings column leaves the entity's mappings unset; malformed JSON is
			// rethrown as SQLException so it surfaces like any other JDBC failure.
			if (value != null) {
				try {
					Map<String, String> mappings = om.readValue(value, new TypeReference<Map<String, String>>() {
					});
					res.setMappings(mappings);
				} catch (JsonProcessingException e) {
					throw new SQLException(e);
				}
			}

			return res;
		}
	};

	public MetamodelRepository(JdbcTemplate jdbcTemplate) {
		// Passes the table name, the column list, its first entry uid, and the sequence mm_seq to
		// the base class.
		super(jdbcTemplate, "metamodel", COLUMNS, COLUMNS[0], "mm_seq");
	}

	@Override
	protected PreparedStatementSetter idClauseSetter(Long id) {
		return new ArgumentPreparedStatementSetter(new Object[] { id });
	}

	@Override
	protected PreparedStatementSetter deleteSetter(IMetamodel entity) {
		return new ArgumentPreparedStatementSetter(new Object[] { entity.getUid() });
	}

	@Override
	protected PreparedStatementSetter insertSetter(IMetamodel entity) {
		return new PreparedStatementSetter() {
			@Override
			public void setValues(PreparedStatement ps) throws SQLException {
				ps.setLong(UID, entity.getUid());
				ps.setString(NAME, entity.getName());
				ps.setString(NS_URI, entity.getNsUri());
				ps.setString(NS_PREFIX, entity.getNsPrefix());
				ps.setString(HASH, entity.getHash());
				ps.setTimestamp(CREATED_ON, Timestamp.from(entity.getCreatedOn()));
				PGobject mappingsObj = null;
				if (entity.getMappings() != null) {
					mappingsObj = new PGobject();
					// Typing the object as jsonb lets the PostgreSQL driver send the text as JSONB
					// instead of a plain varchar; a null map stays null and binds SQL NULL.
					mappingsObj.setType("jsonb");
					try {
						mappingsObj.setValue(new ObjectMapper().writeValueAsString(entity.getMappings()));
					} catch (JsonProcessingException e) {
						throw new SQLException(e);
					}
				}
				ps.setObject(MAPPINGS, mappingsObj);
			}
		};
	}

	@Override
	protected PreparedStatementSetter updateSetter(IMetamodel entity) {
		return new PreparedStatementSetter() {
			@Override
			public void setValues(PreparedStatement ps) throws SQLException {
				// Data columns occupy positions 1 to 6 and the uid comes last at 7, unlike the
				// insert order where uid is first.
				ps.setString(1, entity.getName());
				ps.setString(2, entity.getNsUri());
				ps.setString(3, entity.getNsPrefix());
				ps.setString(4, entity.getHash());
				ps.setTimestamp(5, Timestamp.from(entity.getCreatedOn()));
				PGobject mappingsObj = null;
				if (entity.getMappings() != null) {
					mappingsObj = new PGobject();
					mappingsObj.setType("jsonb");
					try {
						mappingsObj.setValue(new ObjectMapper().writeValueAsString(entity.getMappings()));
					} catch (JsonProcessingException e) {
						throw new SQLException(e);
					}
				}
				ps.setObject(6, mappingsObj);
				// The uid is bound last, after every changed column.
				ps.setLong(7, entity.getUid());
			}
		};
	}

	@Override
	protected PreparedStatementSetter idListClauseSetter(List<Long> idList) {
		return new PreparedStatementSetter() {
			@Override
			public void setValues(PreparedStatement ps) throws SQLException {
				// The whole id list is bound as a single BIGINT array at parameter 1; an empty
				// list binds an empty array.
				ps.setArray(1, ps.getConnection().createArrayOf("BIGINT", idList.toArray()));
			}
		};
	}

	@Override
	protected RowMapper<IMetamodel> rowMapper() {
		return ROW_MAPPER;
	}

	@Override
	public Optional<IMetamodel> findByHash(String hash) {
		String sql = "SELECT uid, name, ns_uri, ns_prefix, hash, created_on, mappings\n"
				+ "FROM metamodel mm\n"
				+ "WHERE mm.hash = ?\n";
		try (Stream<IMetamodel> s = jdbcTemplate.queryForStream(sql, ROW_MAPPER, hash)) {
			// Only the first matching row is mapped; with no match the Optional is empty, and
			// try-with-resources closes the stream.
			return s.findFirst();
		}
	}

	@Override
	public boolean existsByHash(String hash) {
		String sql = "SELECT EXISTS(\n    SELECT hash\n    FROM metamodel mm\n    WHERE mm.hash = ?)\n";
		// EXISTS always yields one row; the false branch only guards the case where the result set
		// is empty.
		return jdbcTemplate.query(sql, rs -> rs.next() ? rs.getBoolean(1) : false, hash);
	}

	@Override
	public Set<String> getAllRegisteredHashes() {
		String sql = "SELECT hash from metamodel\n";
		// Copying into a HashSet collapses duplicate hashes, so two metamodels with equal hash
		// give one entry.
		return new HashSet<>(jdbcTemplate.queryForList(sql, String.class));
	}
}
