/*
 * Stores and reads commits in the commit table through a JdbcTemplate, each keyed by a branch ID
 * and a version. The base CRUD repository is given the table name and column lists, and the
 * setters here override its hooks to bind key, insert, update and delete parameters. Every row
 * comes back through one shared row mapper that reads columns in COLUMNS order. The extra queries
 * list the commits of a whole history or of one branch, newest first, optionally only those that
 * touched a resource URI. They page backwards when given a version bound.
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
import java.sql.Types;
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

/**
 * Implementation of {@link ICommitRepository}.
 * 
 */
@Repository
public class CommitRepository extends AbstractListCrudRepository<ICommit, CommitID> implements ICommitRepository {

	/** JSONB column type name. */
	private static final String TYPE_JSONB = "jsonb";

	/** Entity columns. */
	private static final String[] COLUMNS = { "branch_id", "version", "created_date", "message", "committer", "props" };
	/** Entity ID columns. */
	private static final String[] ID_COLUMNS = { COLUMNS[0], COLUMNS[1] };

	/** Row mapper for this repository. */
	private static final RowMapper<ICommit> ROW_MAPPER = new RowMapper<ICommit>() {

		// The mapper keeps its own ObjectMapper because it is a static constant and cannot reach
		// the instance field om.
		private ObjectMapper om = new ObjectMapper();

		@Override
		public ICommit mapRow(ResultSet rs, int rowNum) throws SQLException {
			// Columns are read by position, so every SELECT that uses this mapper must list the
			// six columns in COLUMNS order: branch ID, version, date, message, committer, props.
			// The branch ID and the committer arrive as text and are parsed as UUIDs.
			final var id = UUID.fromString(rs.getString(1));
			final var version = rs.getInt(2);
			final var date = rs.getTimestamp(3);
			final var message = rs.getString(4);
			final var committer = UUID.fromString(rs.getString(5));
			final var props = rs.getString(6);
			// A null props column selects the constructor without properties; otherwise the JSON
			// text is parsed into a tree first.
			if (props != null) { // Not null
				try {
					return new Commit(new CommitID(id, version), date.toInstant(), message, committer,
							om.reader().readTree(props), false);
				} catch (JsonProcessingException e) {
					// Wraps the checked parse error so the mapper throws only SQLException or
					// unchecked exceptions; one row with malformed props makes the whole query
					// fail.
					throw new IllegalStateException(e);
				}
			} else {
				return new Commit(new CommitID(id, version), date.toInstant(), message, committer, false);
			}
		}
	};

	/** Object mapper for the JSON properties. */
	private ObjectMapper om = new ObjectMapper();

	/**
	 * Constructor.
	 * 
	 * @param jdbcTemplate
	 *            the {@link JdbcTemplate} to work on
	 */
	public CommitRepository(JdbcTemplate jdbcTemplate) {
		super(jdbcTemplate, "commit", COLUMNS, ID_COLUMNS);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * The {@link List} returned by this method does not contain {@code null}
	 * entries to indicate non-existing IDs.
	 * </p>
	 * 
	 * @see org.springframework.data.repository.CrudRepository#findAllById(java.lang.Iterable)
	 */
	@Override
	public List<ICommit> findAllById(Iterable<CommitID> ids) {

		/**
		 * NB: In {@link CommitID}, order is <code>&lt;branch ID, version&gt;</code>
		 */
		final var versionsByBranch = new LinkedHashMap<UUID, List<Integer>>();

		// size counts every requested ID, duplicates included, and is used only to presize the
		// result list.
		int size = 0;

		// Groups versions by branch ID. The LinkedHashMap keeps branches in first-seen order, so
		// results come back grouped in that order. Example: (A,1), (B,2), (A,3) gives A -> [1, 3]
		// and B -> [2], which means two queries.
		for (CommitID commitId : ids) {
			versionsByBranch.computeIfAbsent(commitId.getBranchId(), uid -> new ArrayList<>())
					.add(commitId.getVersion());
			size++;
		}

		// One statement serves every branch: the branch ID binds to the first placeholder and all
		// its versions bind as an integer array to ANY(?).
		String sql = String.format("SELECT \"branch_id\", \"version\", \"created_date\", \"message\", \"committer\", \"props\"\n"
				+ "FROM \"%s\"\n" // tableName
				+ "WHERE \"%s\" = ?\n" // ID_COLUMNS[0] (branch ID)
				+ "AND \"%s\" = ANY(?)\n", // ID_COLUMNS[1] (version)
				tableName, ID_COLUMNS[0], ID_COLUMNS[1]);

		List<ICommit> result = new ArrayList<>(size);

		// With several branches the partial lists are concatenated; with one branch the query's
		// own list is returned. With no IDs no query runs and the empty list is returned. An ID
		// with no row produces nothing, and a repeated version still yields its row once.
		if (versionsByBranch.size() > 1) {
			for (final var entry : versionsByBranch.entrySet()) {
				List<ICommit> partialResult = jdbcTemplate.query(sql,
						multiIdClauseSetter(entry.getKey(), entry.getValue()), rowMapper());
				result.addAll(partialResult);
			}
		} else if (!versionsByBranch.isEmpty()) {
			final var entry = versionsByBranch.entrySet().iterator().next();
			result = jdbcTemplate.query(sql, multiIdClauseSetter(entry.getKey(), entry.getValue()), rowMapper());
		}

		return result;
	}

	/**
	 * Returns the highest version stored for the branch.
	 */
	public int getMaxCommitVersion(UUID branchId) {
		final String sql = "SELECT MAX(\"version\") FROM \"commit\" "
				+ "WHERE \"branch_id\" = ?";
		// If there is no commit on this branch, result is considered to be 0.
		return Optional.ofNullable(jdbcTemplate.queryForObject(sql, Integer.class, branchId)).orElse(0);
	}

	/**
	 * Lists the commits of every branch that belongs to the history, newest creation date first,
	 * with version breaking ties, and returns at most limit rows.
	 */
	public List<ICommit> getCommits(UUID historyId, Optional<Integer> maxVersion, int limit) {

		List<ICommit> commits;

		if (maxVersion.isEmpty()) {
			final String querySql = "SELECT \"branch_id\", \"version\", \"created_date\", \"message\", \"committer\", \"props\"\n"
					+ "FROM \"commit\" c\n"
					+ "WHERE c.\"branch_id\" IN (\n"
					+ "    SELECT b.\"id\" FROM \"branch\" b\n"
					+ "    WHERE b.\"history_id\" = ?)\n"
					+ "ORDER BY \"created_date\" DESC, \"version\" DESC LIMIT ?\n";
			commits = jdbcTemplate.query(querySql, rowMapper(), historyId, limit);
		} else {
			final String querySql = "SELECT \"branch_id\", \"version\", \"created_date\", \"message\", \"committer\", \"props\"\n"
					+ "FROM \"commit\" c\n"
					+ "WHERE c.\"branch_id\" IN (\n"
					+ "    SELECT b.\"id\" FROM \"branch\" b\n"
					+ "    WHERE b.\"history_id\" = ?)\n"
					+ "AND c.\"version\" < ?\n"
					+ "ORDER BY \"created_date\" DESC, \"version\" DESC LIMIT ?\n";
			commits = jdbcTemplate.query(querySql,
					rowMapper(), historyId, maxVersion.get(), limit);
		}
		return commits;
	}

	/**
	 * The same listing, kept to commits that wrote a resource_state row whose URI ends with
	 * objectId, since the LIKE pattern is "%" followed by objectId. Example: objectId "abc"
	 * matches "7/i/abc" and also "xabc". The characters % and _ inside objectId act as wildcards.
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
	 * Lists the commits of one branch that wrote a resource_state row under the model, newest
	 * first, at most limit rows, optionally only versions below maxVersion.
	 */
	public List<ICommit> getBranchCommits(UUID branchId, long modelId, Optional<Integer> maxVersion, int limit) {

		// A model URI begins with this modelId
		final String uriMatcher = modelId + "/%";

		List<ICommit> commits;

		// SIMILAR TO must match the whole URI, so with modelId 7 the pattern "7/%" accepts any URI
		// that starts with "7/", such as "7/i/abc", and rejects "17/i/abc".
		if (maxVersion.isEmpty()) {
			final String querySql = "SELECT \"branch_id\", \"version\", \"created_date\", \"message\", \"committer\", \"props\"\n"
					+ "FROM \"commit\" c\n"
					+ "WHERE (c.\"branch_id\", c.\"version\") IN (\n"
					+ "    SELECT \"commit_branch_id\", \"commit_version\" FROM \"resource_state\" rs\n"
					+ "    WHERE rs.\"commit_branch_id\" = ?\n"
					+ "    AND rs.\"uri\" SIMILAR TO ?)\n"
					+ "ORDER BY \"created_date\" DESC, \"version\" DESC\n"
					+ "LIMIT ?\n";
			commits = jdbcTemplate.query(querySql, rowMapper(), branchId, uriMatcher, limit);
		} else {
			final String querySql = "SELECT \"branch_id\", \"version\", \"created_date\", \"message\", \"committer\", \"props\"\n"
					+ "FROM \"commit\" c\n"
					+ "WHERE (c.\"branch_id\", c.\"version\") IN (\n"
					+ "    SELECT \"commit_branch_id\", \"commit_version\" FROM \"resource_state\" rs\n"
					+ "    WHERE rs.\"commit_branch_id\" = ?\n"
					+ "    AND rs.\"uri\" SIMILAR TO ?)\n"
					+ "AND c.\"version\" < ?\n"
					+ "ORDER BY \"created_date\" DESC, \"version\" DESC\n"
					+ "LIMIT ?\n";
			commits = jdbcTemplate.query(querySql, rowMapper(), branchId, uriMatcher, maxVersion.get(), limit);
		}

		return commits;
	}

	/**
	 * Like the model variant, but for one object. In SIMILAR TO, [idl] is a character class, so
	 * with modelId 7 and objectId "abc" the pattern matches exactly "7/i/abc", "7/d/abc" and
	 * "7/l/abc". Pattern characters such as % or _ inside objectId keep their pattern meaning.
	 */
	public List<ICommit> getBranchCommits(UUID branchId, long modelId, String objectId, Optional<Integer> maxVersion, int limit) {
		// An object URI ends with this objectId, preceded by a [idl] fragment
		final String uriMatcher = String.format("%d/[idl]/%s", modelId, objectId);

		List<ICommit> commits;

		// Without maxVersion the newest commits are returned; with it, only versions strictly
		// below it, for paging.
		if (maxVersion.isEmpty()) {
			final String querySql = "SELECT \"branch_id\", \"version\", \"created_date\", \"message\", \"committer\", \"props\"\n"
					+ "FROM \"commit\" c\n"
					+ "WHERE (c.\"branch_id\", c.\"version\") IN (\n"
					+ "    SELECT \"commit_branch_id\", \"commit_version\" FROM \"resource_state\" rs\n"
					+ "    WHERE rs.\"commit_branch_id\" = ?\n"
					+ "    AND rs.\"uri\" SIMILAR TO ?)\n"
					+ "ORDER BY \"created_date\" DESC, \"version\" DESC\n"
					+ "LIMIT ?\n";
			commits = jdbcTemplate.query(querySql, rowMapper(), branchId, uriMatcher, limit);
		} else {
			final String querySql = "SELECT \"branch_id\", \"version\", \"created_date\", \"message\", \"committer\", \"props\"\n"
					+ "FROM \"commit\" c\n"
					+ "WHERE (c.\"branch_id\", c.\"version\") IN (\n"
					+ "    SELECT \"commit_branch_id\", \"commit_version\" FROM \"resource_state\" rs\n"
					+ "    WHERE rs.\"commit_branch_id\" = ?\n"
					+ "    AND rs.\"uri\" SIMILAR TO ?)\n"
					+ "AND c.\"version\" < ?\n"
					+ "ORDER BY \"created_date\" DESC, \"version\" DESC\n"
					+ "LIMIT ?\n";
			commits = jdbcTemplate.query(querySql, rowMapper(), branchId, uriMatcher, maxVersion.get(), limit);
		}

		return commits;
	}

	/**
	 * Deletes every commit row of the branch in a single statement.
	 */
	public void deleteAllByBranchId(UUID branchId) {
		String sql = "DELETE FROM \"commit\"\n"
				+ "WHERE \"branch_id\" = ?\n";
		jdbcTemplate.update(sql, new ArgumentPreparedStatementSetter(new Object[] { branchId }));
	}

	/**
	 * Sets the branch ID and the array of versions of a multi-ID query.
	 */
	protected PreparedStatementSetter multiIdClauseSetter(final UUID branchId,
			final List<Integer> versions) {

		// Placeholder 1 is the branch ID, set with Types.OTHER so the driver can bind the UUID.
		// Placeholder 2 is an SQL INTEGER array built on the statement's own connection for the
		// ANY(?) test.
		return new PreparedStatementSetter() {

			@Override
			public void setValues(PreparedStatement ps) throws SQLException {
				ps.setObject(1, branchId, Types.OTHER);
				ps.setArray(2, ps.getConnection().createArrayOf("INTEGER", versions.toArray()));
			}

		};
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * fr.brarivan.perseus.server.common.infra.repositories.AbstractListCrudRepository#
	 * idClauseSetter(Object)
	 */
	@Override
	protected PreparedStatementSetter idClauseSetter(CommitID id) {
		// Binds the key in ID_COLUMNS order: branch ID first, then version.
		return new ArgumentPreparedStatementSetter(new Object[] { id.getBranchId(), id.getVersion() });
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * fr.brarivan.perseus.server.common.infra.repositories.AbstractListCrudRepository#
	 * insertSetter(java.lang.Object)
	 */
	@Override
	protected PreparedStatementSetter insertSetter(ICommit entity) {

		// When props are present, they are serialized to JSON text and wrapped in a PGobject typed
		// jsonb so they bind to the jsonb column; absent props bind SQL NULL. Serialization or
		// PGobject errors surface as IllegalStateException.
		PGobject props = null;
		if (entity.getProps().isPresent()) { // Not null
			try {
				String propsString = om.writeValueAsString(entity.getProps().get());
				props = new PGobject();
				props.setType(TYPE_JSONB);
				props.setValue(propsString);
			} catch (JsonProcessingException | SQLException e) {
				throw new IllegalStateException(e);
			}
		}

		// Values follow COLUMNS order, with the Instant converted to a Timestamp.
		return new ArgumentPreparedStatementSetter(new Object[] { entity.getId().getBranchId(),
				entity.getId().getVersion(), Timestamp.from(entity.getTimestamp()), entity.getMessage(),
				entity.getCommitter(), props });
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * fr.brarivan.perseus.server.common.infra.repositories.AbstractListCrudRepository#
	 * deleteSetter(java.lang.Object)
	 */
	@Override
	protected PreparedStatementSetter deleteSetter(ICommit entity) {
		// Only the two key values are bound, branch ID then version.
		return new ArgumentPreparedStatementSetter(new Object[] { entity.getId().getBranchId(),
				entity.getId().getVersion() });
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * fr.brarivan.perseus.server.common.infra.repositories.AbstractListCrudRepository#
	 * updateSetter(java.lang.Object)
	 */
	@Override
	protected PreparedStatementSetter updateSetter(ICommit entity) {
		// Uses the same jsonb wrapping of props as insertSetter.
		PGobject props = null;
		if (entity.getProps().isPresent()) { // Not null
			try {
				String propsString = om.writeValueAsString(entity.getProps().get());
				props = new PGobject();
				props.setType(TYPE_JSONB);
				props.setValue(propsString);
			} catch (JsonProcessingException | SQLException e) {
				throw new IllegalStateException(e);
			}
		}
		// Unlike insertSetter, the four non-key values come first and the branch ID and version
		// come last.
		return new ArgumentPreparedStatementSetter(new Object[] { Timestamp.from(entity.getTimestamp()),
				entity.getMessage(), entity.getCommitter(), props, entity.getId().getBranchId(),
				entity.getId().getVersion() });
	}

	/**
	 * Returns the row mapper of this repository.
	 */
	protected RowMapper<ICommit> rowMapper() {
		// Returns the shared static mapper, so every query in this repository decodes rows the
		// same way.
		return ROW_MAPPER;
	}

}
