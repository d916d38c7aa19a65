/*
 * Reads resource_state rows together with their stored state content, either as of a given commit
 * or as the latest in a branch. Each query selects branch id, version, uri, hash, type and data in
 * that order, because the shared row mapper reads by position. Results are sorted by uri. Stored
 * data may be gzip-compressed or raw; the mapper decompresses when it can and checks that the
 * recomputed hash equals the recorded one. Uri lists are passed wrapped in a VARCHAR
 * SqlParameterValue to fill the "= ANY(?)" placeholder.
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

@Repository
public class FullResourceStateRepository implements IFullResourceStateRepository {

	private static final RowMapper<FullResourceState> ROW_MAPPER = new RowMapper<FullResourceState>() {
		@Override
		public FullResourceState mapRow(ResultSet rs, int rowNum) throws SQLException {

			// Read only the fields of resource_state
			UUID commitBranchId = UUID.fromString(rs.getString(1));
			Integer commitVersion = rs.getInt(2);
			String uri = rs.getString(3);
			String stateHash = rs.getString(4);

			// Read only the fields of state that are not in resource_state
			String type = rs.getString(5);
			// Data is null when the outer join found no state row, for example when state_hash is
			// null. Such rows map to a FullResourceState with a null state and skip the hash
			// check.
			byte[] data = rs.getBytes(6);
			ResourceState resourceState = new ResourceState(uri, new CommitID(commitBranchId, commitVersion),
					stateHash);
			State state;
			if (data == null) {
				state = null;
			} else {
				// GZIPInputStream throws an IOException on bytes without a gzip header, and the
				// catch then keeps the bytes as they are. Either way, the State's hash must equal
				// the stored hash, or an IllegalStateException is thrown; the IOException catch
				// does not intercept it.
				try (GZIPInputStream gzis = new GZIPInputStream(new ByteArrayInputStream(data))) {
					byte[] unzipped = gzis.readAllBytes();
					state = new State(type, unzipped);
					if (!stateHash.equals(state.getHash())) {
						throw new IllegalStateException("Invalid hash");
					}
				} catch (IOException e) {
					// The State's data was not compressed
					state = new State(type, data);
					if (!stateHash.equals(state.getHash())) {
						throw new IllegalStateException("Invalid hash");
					}
				}
			}
			FullResourceState result = new FullResourceState(resourceState, state);
			return result;
		}
	};

	protected final JdbcTemplate jdbcTemplate;

	public FullResourceStateRepository(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = Objects.requireNonNull(jdbcTemplate);
	}

	/**
	 * For each requested uri, picks the row with the highest version at or below the given
	 * version, in the given branch only. Example: if uri u was written at versions 2, 5 and 8,
	 * commit version 6 returns the version-5 row. Uris with no row up to that version are absent,
	 * and rows with a null hash are kept, with a null state.
	 */
	public List<? extends IFullResourceState> findByMaxCommitIdAndUri(CommitID commitId, List<String> uris) {
		String sql = "WITH latest AS (\n" + "    SELECT commit_branch_id b, MAX(commit_version) v, uri u FROM resource_state\n"
				+ "    WHERE commit_branch_id = ?\n" + "    AND commit_version <= ?\n" + "    AND uri = ANY(?)\n"
				+ "    GROUP BY commit_branch_id, uri\n" + "    )\n"
				+ "SELECT rs.commit_branch_id branch_id, rs.commit_version commit_version, rs.uri uri, rs.state_hash hash,\n"
				+ "    s.type state_type, s.data state_data\n" + "FROM resource_state rs\n"
				+ "LEFT OUTER JOIN state s ON s.hash = rs.state_hash\n"
				+ "WHERE (rs.commit_branch_id, rs.commit_version, rs.uri) in (SELECT b, v, u FROM latest)\n"
				+ "ORDER BY uri ASC\n";

		ListAwarePreparedStatementSetter psSetter = new ListAwarePreparedStatementSetter(
				List.of(commitId.getBranchId(), commitId.getVersion(), new SqlParameterValue(Types.VARCHAR, JDBCType.VARCHAR.getName(), uris)));
		return jdbcTemplate.query(sql, psSetter, ROW_MAPPER);
	}

	/**
	 * Has no version bound and ignores rows whose hash is null when taking the maximum. So if u
	 * has a hash at version 3 and null at version 7, the version-3 row is returned. The inner join
	 * also drops rows whose hash has no state row.
	 */
	public List<? extends IFullResourceState> findLatestNonDeletedByBranch(UUID branchId, Collection<String> uris) {
		String sql = "WITH latest AS (\n" + "    SELECT commit_branch_id b, MAX(commit_version) v, uri u FROM resource_state\n"
				+ "    WHERE commit_branch_id = ?\n" + "    AND uri = ANY(?)\n" + "    AND state_hash IS NOT NULL\n"
				+ "    GROUP BY commit_branch_id, uri\n" + "    )\n"
				+ "SELECT rs.commit_branch_id branch_id, rs.commit_version commit_version, rs.uri uri, rs.state_hash hash,\n"
				+ "    s.type state_type, s.data state_data\n" + "FROM resource_state rs\n"
				+ "JOIN state s ON s.hash = rs.state_hash\n"
				+ "WHERE (rs.commit_branch_id, rs.commit_version, rs.uri) in (SELECT b, v, u FROM latest)\n"
				+ "ORDER BY uri ASC\n";

		ListAwarePreparedStatementSetter psSetter = new ListAwarePreparedStatementSetter(
				List.of(branchId, new SqlParameterValue(Types.VARCHAR, JDBCType.VARCHAR.getName(), uris)));
		return jdbcTemplate.query(sql, psSetter, ROW_MAPPER);
	}

	/**
	 * Same as-of-commit lookup, but over uris matching a LIKE pattern. The caller's escape
	 * character is bound as a one-character string.
	 */
	public List<? extends IFullResourceState> findByMaxCommitIdAndUriPatternLike(CommitID commitId, String uriPattern,
			char escape) {
		String sql = "WITH latest AS (\n" + "    SELECT commit_branch_id b, MAX(commit_version) v, uri u FROM resource_state\n"
				+ "    WHERE commit_branch_id = ? AND commit_version <= ? AND uri LIKE ? ESCAPE ?\n"
				+ "    GROUP BY commit_branch_id, uri\n" + "    )\n"
				+ "SELECT rs.commit_branch_id branch_id, rs.commit_version commit_version, rs.uri uri, rs.state_hash hash,\n"
				+ "    s.type state_type, s.data state_data\n" + "FROM resource_state rs\n"
				+ "LEFT OUTER JOIN state s ON s.hash = rs.state_hash\n"
				+ "WHERE (rs.commit_branch_id, rs.commit_version, rs.uri) in (SELECT b, v, u FROM latest)\n"
				+ "ORDER BY uri ASC\n";

		ListAwarePreparedStatementSetter psSetter = new ListAwarePreparedStatementSetter(
				List.of(commitId.getBranchId(), commitId.getVersion(), uriPattern, String.valueOf(escape)));
		return jdbcTemplate.query(sql, psSetter, ROW_MAPPER);
	}

	/**
	 * Returns every resource_state row recorded exactly at this commit, including rows with a null
	 * hash.
	 */
	public List<? extends IFullResourceState> findModifiedByCommitId(CommitID commitId) {
		String sql = "SELECT rs.commit_branch_id branch_id, rs.commit_version commit_version, rs.uri uri, rs.state_hash hash,\n"
				+ "    s.type state_type, s.data state_data\n" + "FROM resource_state rs\n"
				+ "LEFT OUTER JOIN state s ON s.hash = rs.state_hash\n" + "WHERE rs.commit_branch_id = ?\n"
				+ "AND rs.commit_version = ?\n" + "ORDER BY uri ASC\n";

		ListAwarePreparedStatementSetter psSetter = new ListAwarePreparedStatementSetter(
				List.of(commitId.getBranchId(), commitId.getVersion()));
		return jdbcTemplate.query(sql, psSetter, ROW_MAPPER);
	}
}
