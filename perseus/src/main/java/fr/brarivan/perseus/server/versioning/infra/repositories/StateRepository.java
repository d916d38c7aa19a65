/*
 * Stores states in the "state" table keyed by their hash, gzip-compressing the data on write and
 * decompressing it on read. On read, the row mapper rebuilds the State and refuses any row whose
 * recomputed hash differs from the stored one. Inserts ignore key conflicts, so storing a hash
 * that already exists leaves the row unchanged. findExistingHashesAmong lets callers see which
 * hashes are already stored.
 */
package fr.brarivan.perseus.server.versioning.infra.repositories;

import fr.brarivan.perseus.server.common.infra.repositories.AbstractSinglePKRepository;
import fr.brarivan.perseus.server.versioning.IState;
import fr.brarivan.perseus.server.versioning.infra.entities.State;
import fr.brarivan.perseus.server.versioning.repositories.IStateRepository;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class StateRepository extends AbstractSinglePKRepository<IState, String> implements IStateRepository {

	private static final Logger LOG = LoggerFactory.getLogger(StateRepository.class);

	/** The list of columns for this table. */
	private static final String[] COLUMNS = new String[] { "hash", "type", "data" };

	/** This will be used to map a single entity from a table row. */
	private static final RowMapper<IState> ROW_MAPPER = new RowMapper<IState>() {

		// First tries to gunzip the data. Only an IOException, such as bytes that are not gzip,
		// falls back to the raw bytes. If unzipping succeeds but the hash does not match, there is
		// no fallback and the method throws.
		@Override
		public IState mapRow(ResultSet rs, int rowNum) throws SQLException {
			final String hash = rs.getString(1);
			final String type = rs.getString(2);
			final byte[] data = rs.getBytes(3);
			try (GZIPInputStream gzis = new GZIPInputStream(new ByteArrayInputStream(data))) {
				final byte[] unzipped = gzis.readAllBytes();
				final IState state = new State(type, unzipped);
				if (hash.equals(state.getHash())) {
					return state;
				}
			} catch (IOException e) {
				StateRepository.LOG.warn("Could not unzip State data, using plain data instead", e);
				final IState state = new State(type, data);
				if (hash.equals(state.getHash())) {
					return state;
				}
			}
			// Reached whenever the hash recomputed from the rebuilt State differs from the stored
			// hash.
			throw new IllegalStateException("Invalid hash");
		}

	};

	/**
	 * Constructor.
	 * @param jdbcTemplate
	 *            The {@link JdbcTemplate} that will be used to handle back end operations.
	 */
	public StateRepository(JdbcTemplate jdbcTemplate) {
		// @formatter:off
		super(
			jdbcTemplate,
			"state",
			COLUMNS,
			COLUMNS[0]
		);
		// @formatter:on
	}

	/**
	 * Returns the subset of the given hashes that already have a row. For example, {a,b,c} with
	 * only a stored gives {a}.
	 */
	public Set<String> findExistingHashesAmong(Set<String> hashes) {
		if (hashes.isEmpty()) {
			// An empty input returns an immutable empty set without running a query.
			return Collections.emptySet();
		}
		final String sql = "SELECT \"hash\" FROM \"state\" WHERE \"hash\" = ANY(?)"; //$NON-NLS-1$
		return jdbcTemplate.query(sql, (PreparedStatementSetter) ps -> {
			ps.setArray(1, ps.getConnection().createArrayOf("VARCHAR", hashes.toArray()));
		}, (ResultSetExtractor<Set<String>>) rs -> {
			final Set<String> result = new HashSet<>();
			while (rs.next()) {
				result.add(rs.getString(1));
			}
			return result;
		});
	}
	
	@Override
	protected PreparedStatementSetter idClauseSetter(String id) {
		return new ArgumentPreparedStatementSetter(new Object[] { id });
	}

	@Override
	protected PreparedStatementSetter insertSetter(IState entity) {
		// finish() must run before toByteArray(), because it writes the gzip trailer that
		// GZIPInputStream needs to read the data back. Any IOException from writing the data is
		// rethrown as IllegalArgumentException.
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream(); GZIPOutputStream gzos = new GZIPOutputStream(baos, /* syncFlush */ true)) {
			entity.writeData(gzos);
			gzos.finish();
			gzos.flush();
			return new ArgumentPreparedStatementSetter(new Object[] { entity.getHash(), entity.getType(), baos.toByteArray() });
		} catch (IOException e) {
			throw new IllegalArgumentException(String.format("Unable to read data from given State '%s'", entity.getHash()), e);
		}
	}

	@Override
	protected PreparedStatementSetter updateSetter(IState entity) {
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream(); GZIPOutputStream gzos = new GZIPOutputStream(baos, /* syncFlush */ true)) {
			entity.writeData(gzos);
			gzos.finish();
			gzos.flush();
			// The hash goes last because it is the key of the update; type and data come first.
			return new ArgumentPreparedStatementSetter(new Object[] { entity.getType(), baos.toByteArray(), entity.getHash() });
		} catch (IOException e) {
			throw new IllegalArgumentException(String.format("Unable to read data from given State '%s'", entity.getHash()), e);
		}
	}

	@Override
	protected PreparedStatementSetter deleteSetter(IState entity) {
		return new ArgumentPreparedStatementSetter(new Object[] { entity.getHash() });
	}

	/**
	 * The whole id list is bound as one VARCHAR array in the first parameter, not as one
	 * placeholder per id.
	 */
	@Override
	protected PreparedStatementSetter idListClauseSetter(List<String> idList) {
		return new PreparedStatementSetter() {
			@Override
			public void setValues(PreparedStatement ps) throws SQLException {
				ps.setArray(1, ps.getConnection().createArrayOf("VARCHAR", idList.toArray()));
			}
		};
	}
	
	@Override
	protected RowMapper<IState> rowMapper() {
		return ROW_MAPPER;
	}

	/**
	 * With the columns hash, type and data, this builds three placeholders. Inserting a hash that
	 * is already stored affects no rows instead of raising a key violation.
	 */
	@Override
	protected String getInsertSingleStatement() {
		// override default implementation to add "ON CONFLICT DO NOTHING"
		return String.format("INSERT INTO %s (%s)\nVALUES (%s)\nON CONFLICT DO NOTHING", //
				tableName, //
				columns.stream().collect(Collectors.joining(",")), //
				columns.stream().map(e -> "?").collect(Collectors.joining(",")) //
		);
	}

}
