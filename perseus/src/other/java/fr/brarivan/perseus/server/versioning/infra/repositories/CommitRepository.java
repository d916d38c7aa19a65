/*
 * Stores commits in the "commit" table, keyed by branch id plus version, on top of a generic CRUD
 * base class. The base class gets the table name and column arrays and calls the setter hooks
 * overridden here. Commit props are written as PostgreSQL jsonb and parsed back into a Jackson
 * tree by one shared row mapper. The extra queries page through a history's commits newest first,
 * optionally only those touching one resource, and the batch lookup groups ids by branch.
 */
package fr.brarivan.perseus.server.versioning.infra.repositories;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.common.infra.repositories.AbstractListCrudRepository;
import fr.brarivan.perseus.server.versioning.CommitID;
import fr.brarivan.perseus.server.versioning.ICommit;
import fr.brarivan.perseus.server.versioning.infra.entities.Commit;
import fr.brarivan.perseus.server.versioning.repositories.ICommitRepository;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.postgresql.util.PGobject;
import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class CommitRepository extends AbstractListCrudRepository<ICommit, CommitID> implements ICommitRepository {
	
	private static final String TYPE_JSONB = "jsonb";

	/**
	 * Order matters: the row mapper reads columns by position 1 to 6, and insertSetter binds its
	 * values in this same order.
	 */
	private static final String[] COLUMNS = new String[] {"branch_id", "version", "created_date", "message", "committer", "props"};
	
	private static final String[] ID_COLUMNS = new String[] {"branch_id", "version"};
	
	/**
	 * Shared by every query in this class; each query selects the six columns in COLUMNS order, so
	 * the positional reads line up.
	 */
	private static final RowMapper<ICommit> ROW_MAPPER = new RowMapper<ICommit>() {

		private ObjectMapper om = new ObjectMapper();
		
		@Override
		public ICommit mapRow(ResultSet rs, int rowNum) throws SQLException {
			UUID branchId = UUID.fromString(rs.getString(1));
			Integer version = rs.getInt(2);
			Instant createdDate = rs.getTimestamp(3).toInstant();
			String message = rs.getString(4);
			UUID committer = UUID.fromString(rs.getString(5));
			String props = rs.getString(6);
			
			// A NULL props column gives a Commit without props. JSON that cannot be parsed becomes
			// an IllegalStateException, which aborts the whole query.
			if(props != null) {
				try {
					return new Commit(new CommitID(branchId, version), createdDate, message, committer, om.reader().readTree(props), false);
				} catch (JsonProcessingException e) {
					throw new IllegalStateException(e);
				}
			} else {
				return new Commit(new CommitID(branchId, version), createdDate, message, committer, false);
			}
		}
	};

	private ObjectMapper om = new ObjectMapper();
	
	public CommitRepository(JdbcTemplate jdbcTemplate) {
		super(jdbcTemplate, "commit", COLUMNS, ID_COLUMNS);
	}
	
	/**
	 * Groups the requested ids by branch, in first-seen order, then runs one "version =
	 * ANY(array)" query per branch. For example, ids (A,1), (B,3), (A,2) give A→[1,2] and B→[3],
	 * so two queries run. Within each branch, rows come back in database order, not input order,
	 * and ids that do not exist are simply absent.
	 */
	@Override
	public List<ICommit> findAllById(Iterable<CommitID> ids) {
		Map<UUID, List<Integer>> versionsByBranch = new LinkedHashMap<>();
		// Counts every id, duplicates included, only to presize the result list.
		int size = 0;
		for (CommitID commitId : ids) {
			versionsByBranch.computeIfAbsent(commitId.getBranchId(), uid -> new ArrayList<>()).add(commitId.getVersion());
			size++;
		}
		
		String sql = String.format("SELECT \"%1$s\", \"%2$s\", \"%3$s\", \"%4$s\", \"%5$s\", \"%6$s\"\n"
				+ "FROM \"%7$s\"\n"
				+ "WHERE \"%1$s\" = ?\n"
				+ "AND \"%2$s\" = ANY(?)\n",
				COLUMNS[0], COLUMNS[1], COLUMNS[2], COLUMNS[3], COLUMNS[4], COLUMNS[5], tableName);
		List<ICommit> result = new ArrayList<>(size);
		if (versionsByBranch.size() > 1) {
			for (Map.Entry<UUID, List<Integer>> entry : versionsByBranch.entrySet()) {
				List<ICommit> partialResult = jdbcTemplate.query(sql, multiIdClauseSetter(entry.getKey(), entry.getValue()), rowMapper());
				result.addAll(partialResult);
			}
		} else if (!versionsByBranch.isEmpty()) {
			// With exactly one branch, the query's own list is returned instead of being copied.
			// With no ids at all, no query runs and the empty list is returned.
			Map.Entry<UUID, List<Integer>> entry = versionsByBranch.entrySet().iterator().next();
			result = jdbcTemplate.query(sql, multiIdClauseSetter(entry.getKey(), entry.getValue()), rowMapper());
		}
		return result;
	}
	
	public int getMaxCommitVersion(UUID branchId) {
		String sql = "SELECT MAX(\"version\") FROM \"commit\" WHERE \"branch_id\" = ?";
		// MAX over no rows yields NULL, so a branch without commits reports 0.
		return Optional.ofNullable(jdbcTemplate.queryForObject(sql, Integer.class, branchId)).orElse(0);
	}

	/**
	 * Returns commits from every branch of the history, newest created first with version as
	 * tie-breaker, at most limit rows. When maxVersion is present, only versions strictly below it
	 * qualify, which serves as the cursor for the next page. The bound applies to every branch
	 * alike: maxVersion 10 admits versions up to 9 on each branch.
	 */
	public List<ICommit> getCommits(UUID historyId, Optional<Integer> maxVersion, int limit) {
		String querySql;
		List<ICommit> commits;
		if (maxVersion.isEmpty()) {
			// commit graph : get the latest commits
			querySql = "SELECT \"branch_id\", \"version\", \"created_date\", \"message\", \"committer\", \"props\"\n"
					+ "FROM \"commit\" c\n"
					+ "WHERE c.\"branch_id\" IN (\n"
					+ "    SELECT b.\"id\" FROM \"branch\" b\n"
					+ "    WHERE b.\"history_id\" = ?)\n"
					+ "ORDER BY \"created_date\" DESC, \"version\" DESC LIMIT ?\n";
			commits = jdbcTemplate.query(querySql, rowMapper(), historyId, limit);
		} else {
			// infinite scrolling : get the commits before the given version
			querySql = "SELECT \"branch_id\", \"version\", \"created_date\", \"message\", \"committer\", \"props\"\n"
					+ "FROM \"commit\" c\n"
					+ "WHERE c.\"branch_id\" IN (\n"
					+ "    SELECT b.\"id\" FROM \"branch\" b\n"
					+ "    WHERE b.\"history_id\" = ?)\n"
					+ "AND c.\"version\" < ?\n"
					+ "ORDER BY \"created_date\" DESC, \"version\" DESC LIMIT ?\n";
			commits = jdbcTemplate.query(querySql, rowMapper(), historyId, maxVersion.get(), limit);
		}
		return commits;
	}

	/**
	 * Same paging as the history-wide query, but only for commits that have a resource_state row
	 * whose uri ends with objectId. The pattern "%" + objectId matches any prefix, so "x/42"
	 * matches "a/b/x/42". Any % or _ inside objectId is read by LIKE as a wildcard.
	 */
	public List<ICommit> getCommits(UUID historyId, String objectId, Optional<Integer> maxVersion, int limit) {
		String querySql;
		List<ICommit> commits;
		String uriMatcher = "%" + objectId;
		if (maxVersion.isEmpty()) {
			// commit graph : get the latest commits
			querySql = "SELECT \"branch_id\", \"version\", \"created_date\", \"message\", \"committer\", \"props\"\n"
					+ "FROM \"commit\" c\n"
					+ "WHERE (c.\"branch_id\", c.\"version\") IN (\n"
					+ "    SELECT \"commit_branch_id\", \"commit_version\" FROM \"resource_state\" rs\n"
					+ "    WHERE rs.\"commit_branch_id\" IN (\n"
					+ "        SELECT b.\"id\" FROM \"branch\" b\n"
					+ "        WHERE b.\"history_id\" = ?)\n"
					+ "    AND rs.\"uri\" LIKE ?)\n"
					+ "ORDER BY \"created_date\" DESC, \"version\" DESC\n"
					+ "LIMIT ?\n";
			commits = jdbcTemplate.query(querySql, rowMapper(), historyId, uriMatcher, limit);
		} else {
			// infinite scrolling : get the commits before the given version
			querySql = "SELECT \"branch_id\", \"version\", \"created_date\", \"message\", \"committer\", \"props\"\n"
					+ "FROM \"commit\" c\n"
					+ "WHERE (c.\"branch_id\", c.\"version\") IN (\n"
					+ "    SELECT \"commit_branch_id\", \"commit_version\" FROM \"resource_state\" rs\n"
					+ "    WHERE rs.\"commit_branch_id\" IN (\n"
					+ "        SELECT b.id FROM \"branch\" b\n"
					+ "        WHERE b.\"history_id\" = ?)\n"
					+ "    AND rs.uri LIKE ?)\n"
					+ "AND c.\"version\" < ?\n"
					+ "ORDER BY \"created_date\" DESC, \"version\" DESC\n"
					+ "LIMIT ?\n";
			commits = jdbcTemplate.query(querySql, rowMapper(), historyId, uriMatcher, maxVersion.get(), limit);
		}		
		return commits;
	} 

	/**
	 * Only rows of the commit table are removed here.
	 */
	public void deleteAllByBranchId(UUID branchId) {
		String sql = "DELETE FROM \"commit\"\n"
		           + "WHERE \"branch_id\" = ?\n";
		jdbcTemplate.update(sql, new ArgumentPreparedStatementSetter(new Object[] {branchId}));
	}

	
	/**
	 * Binds the branch UUID as Types.OTHER so PostgreSQL receives a uuid. It binds the versions as
	 * an INTEGER array to fill the "= ANY(?)" placeholder.
	 */
	protected PreparedStatementSetter multiIdClauseSetter(UUID branchId, List<Integer> versions) {
		return new PreparedStatementSetter() {
			@Override
			public void setValues(PreparedStatement ps) throws SQLException {
				ps.setObject(1, branchId, java.sql.Types.OTHER);
				ps.setArray(2, ps.getConnection().createArrayOf("INTEGER", versions.toArray()));
			}
		};
	}
	
	@Override
	protected PreparedStatementSetter idClauseSetter(CommitID id) {
		return new ArgumentPreparedStatementSetter(new Object[] {id.getBranchId(), id.getVersion()});
	}

	@Override
	protected PreparedStatementSetter insertSetter(ICommit entity) {
		// If the commit has no props, this stays null and the column is written as SQL NULL.
		// Otherwise the JSON text is wrapped in a PGobject typed jsonb, so the driver sends it as
		// jsonb rather than as a varchar.
		PGobject props = null;
		if(entity.getProps().isPresent()) {
			try {
				String propsString = this.om.writeValueAsString(entity.getProps().get());
				props = new PGobject();
				props.setType(TYPE_JSONB);
				props.setValue(propsString);
			} catch (JsonProcessingException | SQLException e) {
				throw new IllegalStateException(e);
			}
		}
		// Values follow COLUMNS order, with the Instant converted to a JDBC Timestamp.
		return new ArgumentPreparedStatementSetter(new Object[] {entity.getId().getBranchId(), entity.getId().getVersion(),
				Timestamp.from(entity.getTimestamp()), entity.getMessage(), entity.getCommitter(), props});
	}

	@Override
	protected PreparedStatementSetter deleteSetter(ICommit entity) {
		return new ArgumentPreparedStatementSetter(new Object[] {entity.getId().getBranchId(), entity.getId().getVersion()});
	}

	@Override
	protected PreparedStatementSetter updateSetter(ICommit entity) {
		PGobject props = null;
		if(entity.getProps().isPresent()) {
			try {
				String propsString = this.om.writeValueAsString(entity.getProps().get());
				props = new PGobject();
				props.setType(TYPE_JSONB);
				props.setValue(propsString);
			} catch (JsonProcessingException | SQLException e) {
				throw new IllegalStateException(e);
			}
		}
		// The four non-key columns are bound first and the two key values last.
		return new ArgumentPreparedStatementSetter(new Object[] {Timestamp.from(entity.getTimestamp()),
				entity.getMessage(), entity.getCommitter(), props, entity.getId().getBranchId(), entity.getId().getVersion()});
	}

	protected RowMapper<ICommit> rowMapper() {
		return ROW_MAPPER;
	}

}
