/*
 * Maps rows of the "resource_state" table to IResourceState objects. Each row is keyed by branch
 * id, commit version and uri, and carries a state hash. One shared row mapper turns rows into
 * objects, and the setters below supply the parameters for the inherited id, insert, update and
 * delete statements. On top of that come several queries: a batched lookup by id grouped per
 * commit, the latest row per uri on a branch (optionally filtered by a uri list or a LIKE
 * pattern), all rows of one commit, deletion of a whole branch, and a check for whether a commit
 * recorded any uri matching a pattern.
 */
package fr.brarivan.perseus.server.versioning.infra.repositories;

import fr.brarivan.perseus.server.common.infra.repositories.AbstractListCrudRepository;
import fr.brarivan.perseus.server.versioning.CommitID;
import fr.brarivan.perseus.server.versioning.IResourceState;
import fr.brarivan.perseus.server.versioning.ResourceStateID;
import fr.brarivan.perseus.server.versioning.infra.entities.ResourceState;
import fr.brarivan.perseus.server.versioning.repositories.IResourceStateRepository;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class ResourceStateRepository extends AbstractListCrudRepository<IResourceState, ResourceStateID> implements IResourceStateRepository {

	/** The list of columns for this table. */
	private static final String[] COLUMNS = new String[] { "commit_branch_id", "commit_version", "uri", "state_hash" };

	/** The list of columns that are part of the identifier for this table. */
	private static final String[] ID_COLUMNS = new String[] { "commit_branch_id", "commit_version", "uri" };

	/** This will be used to map a single entity from a table row. */
	private static final RowMapper<IResourceState> ROW_MAPPER = new RowMapper<IResourceState>() {

		// Reads columns by position 1 to 4, so every SELECT here lists commit_branch_id,
		// commit_version, uri, state_hash in that order.
		@Override
		public IResourceState mapRow(ResultSet rs, int rowNum) throws SQLException {
			final UUID commitBranchId = UUID.fromString(rs.getString(1));
			// getInt returns 0 for a SQL NULL, so a missing version would come back as version 0.
			final Integer commitVersion = rs.getInt(2);
			final String uri = rs.getString(3);
			// May be null, because insertSetter stores an absent hash as NULL.
			final String stateHash = rs.getString(4);
			return new ResourceState(uri, new CommitID(commitBranchId, commitVersion), stateHash);
		}

	};

	/**
	 * Constructor.
	 * @param jdbcTemplate
	 *            The {@link JdbcTemplate} that will be used to handle back end operations.
	 */
	public ResourceStateRepository(JdbcTemplate jdbcTemplate) {
		// @formatter:off
		super(
			jdbcTemplate,
			"resource_state",
			COLUMNS,
			ID_COLUMNS
		);
		// @formatter:on
	}

	/**
	 * Groups the ids by commit and runs one query per distinct commit, with all of that commit's
	 * uris bound as an array. For example, (c1,a), (c2,b), (c1,c) becomes {c1:[a,c], c2:[b]},
	 * which runs two queries. Results come back grouped by commit in first-seen order, not in
	 * input order. Ids with no row are simply missing from the result, and a uri repeated for the
	 * same commit yields its row only once.
	 */
	@Override
	public List<IResourceState> findAllById(Iterable<ResourceStateID> ids) {
		final int size;
		final List<IResourceState> result;

		final Map<CommitID, List<String>> urisByCommitId = new LinkedHashMap<>();
		Iterator<ResourceStateID> it = ids.iterator();
		int count = 0;
		while (it.hasNext()) {
			final ResourceStateID rsId = it.next();
			// Grouping depends on CommitID equality; the LinkedHashMap keeps the order in which
			// commits first appear.
			urisByCommitId.computeIfAbsent(rsId.getCommitId(), cid -> {
				return new ArrayList<>();
			}).add(rsId.getUri());
			count++;
		}
		// Only used as the initial capacity of the result list.
		size = count;

		final String sql = "SELECT \"commit_branch_id\", \"commit_version\", \"uri\", \"state_hash\"\n" //
				+ "FROM \"resource_state\"\n" //
				+ "WHERE \"commit_branch_id\" = ? AND \"commit_version\" = ? AND \"uri\" = ANY(?)\n" //$NON-NLS-1$
		;
		// Several commits need one query each, because the WHERE clause binds a single branch and
		// version pair.
		if (urisByCommitId.size() > 1) {
			// The input is scattered in many commits, let's do many queries
			result = new ArrayList<IResourceState>(size);
			for (final Entry<CommitID, List<String>> entry : urisByCommitId.entrySet()) {
				result.addAll(jdbcTemplate.query(sql,
						new PreparedStatementSetter() {

							@Override
							public void setValues(PreparedStatement ps) throws SQLException {
								ps.setObject(1, entry.getKey().getBranchId());
								ps.setInt(2, entry.getKey().getVersion());
								// The uri list is sent as one VARCHAR array that matches the
								// ANY(?) placeholder.
								ps.setArray(3, ps.getConnection().createArrayOf("VARCHAR", entry.getValue().toArray()));
							}

						},
						rowMapper()
				));
			}
		} else if (urisByCommitId.size() == 1) {
			// The input comes from one single commit, a single query is enough
			final Entry<CommitID, List<String>> entry = urisByCommitId.entrySet().iterator().next();
			result = jdbcTemplate.query(sql,
					new PreparedStatementSetter() {

						@Override
						public void setValues(PreparedStatement ps) throws SQLException {
							ps.setObject(1, entry.getKey().getBranchId());
							ps.setInt(2, entry.getKey().getVersion());
							ps.setArray(3, ps.getConnection().createArrayOf("VARCHAR", entry.getValue().toArray()));
						}

					},
					rowMapper()
			);
		} else {
			// With no ids, no query runs and an immutable empty list is returned.
			result = List.of();
		}
		return result;
	}
	
    /**
     * The subquery finds, for each uri on the branch, its highest version, and the join keeps only
     * the row at that version. For example, if uri x has versions 1 and 3, the version 3 row is
     * returned. The branch id is bound twice. The outer WHERE is still needed because the join
     * matches only on uri and version, so rows from other branches with the same uri and version
     * would also match.
     */
    public List<IResourceState> findLatestByBranch(UUID branchId) {
    	final String sql = "SELECT \"commit_branch_id\", \"commit_version\", \"uri\", \"state_hash\"\n"//
				+ "FROM \"resource_state\" rs\n" //
				+ "INNER JOIN\n" //
				+ "    (SELECT \"uri\" AS u, MAX(\"commit_version\") AS MaxVersion\n" //
				+ "    FROM \"resource_state\"\n" //
   				+ "    WHERE \"commit_branch_id\" = ?\n" //
				+ "    GROUP BY u) maxrs\n" //
				+ "ON rs.\"uri\" = maxrs.u\n" //
        		+ "AND rs.\"commit_version\" = maxrs.MaxVersion\n" //
				+ "WHERE \"commit_branch_id\" = ?\n"//
		;

    	return jdbcTemplate.query(sql,
				new ArgumentPreparedStatementSetter(new Object[] { branchId, branchId }),
				rowMapper()
		);    			
    }

    /**
     * Same as the unfiltered form, except the outer query keeps only the given uris. The per-uri
     * maximum is still computed over the whole branch. An empty collection binds an empty array
     * and returns no rows.
     */
    public List<IResourceState> findLatestByBranch(UUID branchId, Collection<String> uris) {
    	final String sql = "SELECT \"commit_branch_id\", \"commit_version\", \"uri\", \"state_hash\"\n"//
				+ "FROM \"resource_state\" rs\n" //
				+ "INNER JOIN\n" //
				+ "    (SELECT \"uri\" AS u, MAX(\"commit_version\") AS MaxVersion\n" //
				+ "    FROM \"resource_state\"\n" //
   				+ "    WHERE \"commit_branch_id\" = ?\n" //
				+ "    GROUP BY u) maxrs\n" //
				+ "ON rs.\"uri\" = maxrs.u\n" //
        		+ "AND rs.\"commit_version\" = maxrs.MaxVersion\n" //
				+ "WHERE \"commit_branch_id\" = ?\n"//
				+ "AND uri = ANY(?)\n"//
		;

    	return jdbcTemplate.query(sql,
    			new PreparedStatementSetter() {
					@Override
					public void setValues(PreparedStatement ps) throws SQLException {
						ps.setObject(1, branchId);
						ps.setObject(2, branchId);
						ps.setArray(3, ps.getConnection().createArrayOf("VARCHAR", uris.toArray()));
					}
    			},
				rowMapper()
		);    			
    }

    /**
     * The pattern goes through LIKE, so % and _ act as wildcards unless preceded by the escape
     * character.
     */
    public List<IResourceState> findLatestByBranch(UUID branchId, String resourcePattern, char escape) {
    	final String sql = "SELECT \"commit_branch_id\", \"commit_version\", \"uri\", \"state_hash\"\n"//
				+ "FROM \"resource_state\" rs\n" //
				+ "INNER JOIN\n" //
				+ "    (SELECT \"uri\" AS u, MAX(\"commit_version\") AS MaxVersion\n" //
				+ "    FROM \"resource_state\"\n" //
   				+ "    WHERE \"commit_branch_id\" = ?\n" //
				+ "    GROUP BY u) maxrs\n" //
				+ "ON rs.\"uri\" = maxrs.u\n" //
        		+ "AND rs.\"commit_version\" = maxrs.MaxVersion\n" //
				+ "WHERE \"commit_branch_id\" = ?\n"//
				+ "AND uri LIKE ? ESCAPE ?\n"//
		;
    	
    	return jdbcTemplate.query(sql,
    			new PreparedStatementSetter() {
					@Override
					public void setValues(PreparedStatement ps) throws SQLException {
						ps.setObject(1, branchId);
						ps.setObject(2, branchId);
						ps.setObject(3, resourcePattern);
						ps.setObject(4, escape);
					}
    			},
				rowMapper()
		);
    }

    /**
     * Returns only the rows recorded at exactly this branch and version, not the latest state of
     * each uri.
     */
    public List<IResourceState> findByCommitId(CommitID commitId) {
    	final String sql = "SELECT \"commit_branch_id\", \"commit_version\", \"uri\", \"state_hash\"\n" //
				+ "FROM \"resource_state\"\n" //
				+ "WHERE \"commit_branch_id\" = ? AND \"commit_version\" = ?\n" //
		;

    	return jdbcTemplate.query(sql,
    			new ArgumentPreparedStatementSetter(new Object[] { commitId.getBranchId(), commitId.getVersion() }),
    			rowMapper()
		);
    }

    /**
     * Removes the branch's rows at every version in one statement.
     */
    public void deleteAllByBranchId(UUID branchId) {
    	final String sql = "DELETE FROM \"resource_state\"\n"//
    			+ "WHERE \"commit_branch_id\" = ?\n"//
    			;
    	jdbcTemplate.update(sql,
    			new ArgumentPreparedStatementSetter(new Object[] { branchId })
    	);
    }
    
    /**
     * EXISTS yields one boolean: true when at least one uri recorded at this exact commit matches
     * the pattern.
     */
    public boolean commitImpactsResource(String resourcePattern, char escape, CommitID commitId) {
    	final String sql = "SELECT EXISTS (\n"//
    			+ "    SELECT \"uri\"\n"//
    			+ "    FROM \"resource_state\"\n"//
    			+ "    WHERE \"commit_branch_id\" = ?\n"//
    			+ "    AND \"commit_version\" = ?\n"//
    			+ "    AND \"uri\" LIKE ? ESCAPE ?)\n"; //$NON-NLS-1$
    	return jdbcTemplate.queryForObject(sql,
    			Boolean.class, commitId.getBranchId(), commitId.getVersion(), resourcePattern, String.valueOf(escape));
    }

    /**
     * Values follow ID_COLUMNS order: branch id, version, uri.
     */
    @Override
	protected PreparedStatementSetter idClauseSetter(ResourceStateID id) {
		return new ArgumentPreparedStatementSetter(new Object[] {
				id.getCommitId().getBranchId(),
				id.getCommitId().getVersion(),
				id.getUri()
		});
	}

	/**
	 * Values follow COLUMNS order; an absent hash is stored as NULL.
	 */
	@Override
	protected PreparedStatementSetter insertSetter(IResourceState entity) {
		return new ArgumentPreparedStatementSetter(new Object[] {
				entity.getCommitId().getBranchId(),
				entity.getCommitId().getVersion(),
				entity.getUri(),
				entity.getStateHash().orElse(null) // as NULL
		});
	}

	/**
	 * Unlike insertSetter, the non-key state_hash comes first, followed by the three key values.
	 */
	@Override
	protected PreparedStatementSetter updateSetter(IResourceState entity) {
		return new ArgumentPreparedStatementSetter(new Object[] {
				entity.getStateHash().orElse(null), // as NULL
				entity.getCommitId().getBranchId(),
				entity.getCommitId().getVersion(),
				entity.getUri()
		});
	}

	@Override
	protected PreparedStatementSetter deleteSetter(IResourceState entity) {
		return new ArgumentPreparedStatementSetter(new Object[] {
				entity.getCommitId().getBranchId(),
				entity.getCommitId().getVersion(),
				entity.getUri()
		});
	}

	/**
	 * The mapper keeps no state, so one static instance serves every query.
	 */
	@Override
	protected RowMapper<IResourceState> rowMapper() {
		return ROW_MAPPER;
	}

}
