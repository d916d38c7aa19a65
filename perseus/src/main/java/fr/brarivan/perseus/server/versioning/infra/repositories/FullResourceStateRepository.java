/*
 * Reads resource states of one branch together with their stored state content. Most queries use a
 * CTE that keeps, for each URI, the row with the highest commit version within the bound. They
 * then fetch those resource_state rows and join the state row that has the same hash. Results are
 * ordered by URI. A shared row mapper builds each FullResourceState, decompressing GZIP data when
 * it can and checking the content against the stored hash.
 */
package fr.brarivan.perseus.server.versioning.infra.repositories;

import fr.brarivan.perseus.server.common.infra.util.ListAwarePreparedStatementSetter;
import fr.brarivan.perseus.server.versioning.CommitID;
import fr.brarivan.perseus.server.versioning.IFullResourceState;
import fr.brarivan.perseus.server.versioning.infra.entities.FullResourceState;
import fr.brarivan.perseus.server.versioning.infra.entities.ResourceState;
import fr.brarivan.perseus.server.versioning.infra.entities.State;
import fr.brarivan.perseus.server.versioning.repositories.IFullResourceStateRepository;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SqlParameterValue;
import org.springframework.stereotype.Repository;

/**
 * Implementation of {@link IFullResourceStateRepository}.
 * 
 */
@Repository
public class FullResourceStateRepository implements IFullResourceStateRepository {

	/** Row mapper for this repository. */
	private static final RowMapper<FullResourceState> ROW_MAPPER = new RowMapper<FullResourceState>() {

		// Every query here selects, in order: branch ID, commit version, URI, state hash, state
		// type and state data.
		@Override
		public FullResourceState mapRow(ResultSet rs, int rowNum) throws SQLException {
			UUID commitBranchId = UUID.fromString(rs.getString(1));
			Integer commitVersion = rs.getInt(2);
			String uri = rs.getString(3);
			String stateHash = rs.getString(4);
			String type = rs.getString(5);
			byte[] data = rs.getBytes(6);

			ResourceState resourceState = new ResourceState(uri, new CommitID(commitBranchId, commitVersion),
					stateHash);

			State state;

			// Data is null when the row has no state hash or when the outer join found no state
			// with that hash; the resource state then carries a null State.
			if (data == null) { // No associated state
				state = null;
			} else {
				// Data that does not decode as GZIP raises an IOException and falls through to the
				// raw-bytes branch, so both compressed and uncompressed content can be read.
				try (GZIPInputStream gzis = new GZIPInputStream(new ByteArrayInputStream(data))) {
					byte[] unzipped = gzis.readAllBytes();
					state = new State(type, unzipped);
					// The hash that State computes must equal the stored hash, or the row is
					// rejected. This IllegalStateException is not caught by the IOException
					// handler, so it ends the query.
					if (!stateHash.equals(state.getHash())) {
						throw new IllegalStateException("Invalid hash");
					}
				} catch(IOException e) {
					// Not GZIP data: use the raw bytes
					state = new State(type, data);
					if (!stateHash.equals(state.getHash())) {
						throw new IllegalStateException("Invalid hash");
					}
				}
			}
			return new FullResourceState(resourceState, state);
		}
	};

	protected final JdbcTemplate jdbcTemplate;

	/**
	 * Constructor.
	 * 
	 * @param jdbcTemplate
	 *            the {@link JdbcTemplate} to work on
	 */
	public FullResourceStateRepository(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = Objects.requireNonNull(jdbcTemplate);
	}

	/**
	 * For each listed URI, returns its newest resource_state on the commit's branch whose version
	 * is at most the commit's. Example: a URI written at versions 2, 5 and 9 and a commit version
	 * of 6 give version 5. URIs not written up to that version are absent.
	 */
	public List<? extends IFullResourceState> findByMaxCommitIdAndUri(CommitID commitId, List<String> uris) {
		final String sql = "WITH latest AS (\n"
				+ "    SELECT commit_branch_id b, MAX(commit_version) v, uri u FROM resource_state\n"
				+ "    WHERE commit_branch_id = ?\n"
				+ "    AND commit_version <= ?\n"
				+ "    AND uri = ANY(?)\n"
				+ "    GROUP BY commit_branch_id, uri\n"
				+ "    )\n"
				+ "SELECT rs.commit_branch_id branch_id, rs.commit_version commit_version, rs.uri uri, rs.state_hash hash,\n"
				+ "    s.type state_type, s.data state_data\n"
				+ "FROM resource_state rs\n"
				+ "LEFT OUTER JOIN state s ON s.hash = rs.state_hash\n"
				+ "WHERE (rs.commit_branch_id, rs.commit_version, rs.uri) in (SELECT b, v, u FROM latest)\n"
				+ "ORDER BY uri ASC\n";

		// The URI list is wrapped in a SqlParameterValue typed VARCHAR for the text comparison
		// with ANY(?).
		final ListAwarePreparedStatementSetter psSetter = new ListAwarePreparedStatementSetter(List
				.of(commitId.getBranchId(), commitId.getVersion(), new SqlParameterValue(Types.VARCHAR, JDBCType.VARCHAR.getName(), uris)));

		return jdbcTemplate.query(sql, psSetter, ROW_MAPPER);
	}

	/**
	 * Same as findByMaxCommitIdAndUri, but for every URI of the branch, giving the whole resource
	 * set as of the commit.
	 */
	public List<? extends IFullResourceState> findByMaxCommitId(CommitID commitId) {
		final String sql = "WITH latest AS (\n"
				+ "    SELECT commit_branch_id b, MAX(commit_version) v, uri u FROM resource_state\n"
				+ "    WHERE commit_branch_id = ?\n"
				+ "    AND commit_version <= ?\n"
				+ "    GROUP BY commit_branch_id, uri\n"
				+ "    )\n"
				+ "SELECT rs.commit_branch_id branch_id, rs.commit_version commit_version, rs.uri uri, rs.state_hash hash,\n"
				+ "    s.type state_type, s.data state_data\n"
				+ "FROM resource_state rs\n"
				+ "LEFT OUTER JOIN state s ON s.hash = rs.state_hash\n"
				+ "WHERE (rs.commit_branch_id, rs.commit_version, rs.uri) in (SELECT b, v, u FROM latest)\n"
				+ "ORDER BY uri ASC\n";

		final ListAwarePreparedStatementSetter psSetter = new ListAwarePreparedStatementSetter(List
				.of(commitId.getBranchId(), commitId.getVersion()));
		
		return jdbcTemplate.query(sql, psSetter, ROW_MAPPER);
	}

	/**
	 * Has no version bound and returns the newest state per URI on the branch. Rows without a
	 * state hash are skipped, and the inner join also drops hashes with no state row, so the
	 * mapper never sees null data here.
	 */
	public List<? extends IFullResourceState> findLatestNonDeletedByBranch(UUID branchId, Collection<String> uris) {
		final String sql = "WITH latest AS (\n"
				+ "    SELECT commit_branch_id b, MAX(commit_version) v, uri u FROM resource_state\n"
				+ "    WHERE commit_branch_id = ?\n"
				+ "    AND uri = ANY(?)\n"
				+ "    AND state_hash IS NOT NULL\n"
				+ "    GROUP BY commit_branch_id, uri\n"
				+ "    )\n"
				+ "SELECT rs.commit_branch_id branch_id, rs.commit_version commit_version, rs.uri uri, rs.state_hash hash,\n"
				+ "    s.type state_type, s.data state_data\n"
				+ "FROM resource_state rs\n"
				+ "JOIN state s ON s.hash = rs.state_hash\n"
				+ "WHERE (rs.commit_branch_id, rs.commit_version, rs.uri) in (SELECT b, v, u FROM latest)\n"
				+ "ORDER BY uri ASC\n";

		final ListAwarePreparedStatementSetter psSetter = new ListAwarePreparedStatementSetter(List
				.of(branchId, new SqlParameterValue(Types.VARCHAR, JDBCType.VARCHAR.getName(), uris)));

		return jdbcTemplate.query(sql, psSetter, ROW_MAPPER);
	}

	/**
	 * Selects URIs by a LIKE pattern, with the escape character bound as a one-character string
	 * after ESCAPE. Example: with escape '\', the pattern "7/\_%" matches URIs starting with
	 * "7/_".
	 */
	public List<? extends IFullResourceState> findByMaxCommitIdAndUriPatternLike(CommitID commitId, String uriPattern, char escape) {
		final String sql = "WITH latest AS (\n"
				+ "    SELECT commit_branch_id b, MAX(commit_version) v, uri u FROM resource_state\n"
				+ "    WHERE commit_branch_id = ? AND commit_version <= ? AND uri LIKE ? ESCAPE ?\n"
				+ "    GROUP BY commit_branch_id, uri\n"
				+ "    )\n"
				+ "SELECT rs.commit_branch_id branch_id, rs.commit_version commit_version, rs.uri uri, rs.state_hash hash,\n"
				+ "    s.type state_type, s.data state_data\n"
				+ "FROM resource_state rs\n"
				+ "LEFT OUTER JOIN state s ON s.hash = rs.state_hash\n"
				+ "WHERE (rs.commit_branch_id, rs.commit_version, rs.uri) in (SELECT b, v, u FROM latest)\n"
				+ "ORDER BY uri ASC\n";
		final ListAwarePreparedStatementSetter psSetter = new ListAwarePreparedStatementSetter(
				List.of(commitId.getBranchId(), commitId.getVersion(), uriPattern, String.valueOf(escape)));
		return jdbcTemplate.query(sql, psSetter, ROW_MAPPER);
	}

	/**
	 * Returns only the rows written by exactly this commit, including rows without a state,
	 * ordered by URI.
	 */
	public List<? extends IFullResourceState> findModifiedByCommitId(CommitID commitId) {
		final String sql = "SELECT rs.commit_branch_id branch_id, rs.commit_version commit_version, rs.uri uri, rs.state_hash hash,\n"
				+ "    s.type state_type, s.data state_data\n"
				+ "FROM resource_state rs\n"
				+ "LEFT OUTER JOIN state s ON s.hash = rs.state_hash\n"
				+ "WHERE rs.commit_branch_id = ?\n"
				+ "AND rs.commit_version = ?\n"
				+ "ORDER BY uri ASC\n";
		final ListAwarePreparedStatementSetter psSetter = new ListAwarePreparedStatementSetter(List.of(commitId.getBranchId(), commitId.getVersion()));
		return jdbcTemplate.query(sql, psSetter , ROW_MAPPER);
	}
}
