/*
 * Stores baselines in the "baseline" table through JDBC, each row naming a history and the commit
 * (branch id plus version) that the baseline points at. The shared base class gets the table name,
 * the column list and the id column. This class supplies the statement setters and a row mapper,
 * whose value order must follow COLUMNS. Extra queries list a history's or a branch's baselines
 * newest first, and delete every baseline pointing at a branch.
 */
package fr.brarivan.perseus.server.versioning.infra.repositories;

import fr.brarivan.perseus.server.common.infra.repositories.AbstractSinglePKRepository;
import fr.brarivan.perseus.server.versioning.CommitID;
import fr.brarivan.perseus.server.versioning.IBaseline;
import fr.brarivan.perseus.server.versioning.infra.entities.Baseline;
import fr.brarivan.perseus.server.versioning.repositories.IBaselineRepository;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class BaselineRepository extends AbstractSinglePKRepository<IBaseline, UUID> implements IBaselineRepository {
	/**
	 * This order drives the row mapper's indexes and the insert setter's argument order, so
	 * reordering one without the others puts values in the wrong columns.
	 */
	private static final String[] COLUMNS = new String[] { "id", "history_id", "title", "archived", "created_date",
			"created_by", "modified_date", "modified_by", "commit_branch_id", "commit_version" };
	private static final RowMapper<IBaseline> ROW_MAPPER = new RowMapper<IBaseline>() {

		@Override
		public IBaseline mapRow(ResultSet rs, int rowNum) throws SQLException {
			// Indexes 1 to 10 follow COLUMNS, and every query in this class selects the columns in
			// that order. The id, history, created date, created by and commit branch columns must
			// be non-null, or parsing throws.
			UUID id = UUID.fromString(rs.getString(1));
			UUID historyId = UUID.fromString(rs.getString(2));
			String title = rs.getString(3);
			boolean archived = rs.getBoolean(4);
			Instant createdDate = rs.getTimestamp(5).toInstant();
			UUID createdBy = UUID.fromString(rs.getString(6));
			// The modification fields stay null for a baseline that has never been edited.
			Instant modifiedDate = Optional.ofNullable(rs.getTimestamp(7)).map(Timestamp::toInstant).orElse(null);
			UUID modifiedBy = Optional.ofNullable(rs.getString(8)).map(UUID::fromString).orElse(null);
			UUID commitBranchId = UUID.fromString(rs.getString(9));
			Integer commitVersion = rs.getInt(10);
			
			Baseline baseline = new Baseline(id, historyId, createdDate, createdBy, title, new CommitID(commitBranchId, commitVersion));
			baseline.setArchived(archived);
			baseline.setModifiedBy(modifiedBy);
			baseline.setModifiedDate(modifiedDate);
			return baseline;
		}
	};

	public BaselineRepository(JdbcTemplate jdbcTemplate) {
		super(jdbcTemplate, "baseline", COLUMNS, COLUMNS[0]);
	}

	@Override
	protected PreparedStatementSetter idClauseSetter(UUID id) {
		return new ArgumentPreparedStatementSetter(new Object[] { id });
	}

	@Override
	protected PreparedStatementSetter deleteSetter(IBaseline entity) {
		return new ArgumentPreparedStatementSetter(new Object[] { entity.getId() });
	}

	@Override
	protected PreparedStatementSetter insertSetter(IBaseline entity) {
		return new ArgumentPreparedStatementSetter(new Object[] {
				entity.getId(),
				entity.getHistoryId(),
				entity.getTitle(),
				entity.isArchived(),
				Optional.ofNullable(entity.getCreatedDate()).map(Timestamp::from).orElse(null),
				entity.getCreatedBy(),
				Optional.ofNullable(entity.getModifiedDate()).map(Timestamp::from).orElse(null),
				entity.getModifiedBy(),
				entity.getCommitId().getBranchId(),
				entity.getCommitId().getVersion()
				});
	}

	@Override
	protected PreparedStatementSetter updateSetter(IBaseline entity) {
		// These are the same values as insert, except that the id moves to the end; the statement
		// these feed must list its placeholders in that order.
		return new ArgumentPreparedStatementSetter(new Object[] {
				entity.getHistoryId(),
				entity.getTitle(), 
				entity.isArchived(), 
				Optional.ofNullable(entity.getCreatedDate()).map(Timestamp::from).orElse(null), 
				entity.getCreatedBy(),
				Optional.ofNullable(entity.getModifiedDate()).map(Timestamp::from).orElse(null), 
				entity.getModifiedBy(), 
				entity.getCommitId().getBranchId(),
				entity.getCommitId().getVersion(),
				entity.getId() });
	}

	@Override
	protected PreparedStatementSetter idListClauseSetter(List<UUID> idList) {
		return new PreparedStatementSetter() {
			@Override
			public void setValues(PreparedStatement ps) throws SQLException {
				// The whole id list is bound as one SQL array of type UUID to the first
				// placeholder, so the statement does not change with the list's length. The JDBC
				// driver must accept that array type name.
				ps.setArray(1, ps.getConnection().createArrayOf("UUID", idList.toArray()));
			}
		};
	}

	@Override
	protected RowMapper<IBaseline> rowMapper() {
		return ROW_MAPPER;
	}
	
	@Override
	public List<IBaseline> findByHistoryId(UUID historyId) {
		//@formatter:off
		String sql = String.format("SELECT %s\n"
				+ "FROM \"%s\" t\n"
				+ "WHERE t.\"history_id\" = ?\n"
				+ "ORDER BY t.\"created_date\" DESC\n",
				columns.stream().map(colName -> String.format("\"%s\"", colName)).collect(Collectors.joining(",")),
				tableName);
		//@formatter:on
		List<IBaseline> results = jdbcTemplate.query(sql, new ArgumentPreparedStatementSetter(new Object[] { historyId }),
				rowMapper());
		return results;
	}
	
	@Override
	public List<IBaseline> findAllByBranchId(UUID branchId) {
		//@formatter:off
		String sql = String.format("SELECT %s\n"
				+ "FROM \"%s\" t\n"
				+ "WHERE t.\"commit_branch_id\" = ?\n"
				+ "ORDER BY t.\"created_date\" DESC\n",
				columns.stream().map(colName -> String.format("\"%s\"", colName)).collect(Collectors.joining(",")),
				tableName);
		//@formatter:on
		return jdbcTemplate.query(sql, idClauseSetter(branchId), rowMapper());
	}
	
	@Override
	public void deleteAllByBranchId(UUID branchId) {
		//@formatter:off
		String sql = "DELETE FROM \"baseline\"\n"
				+ "WHERE \"commit_branch_id\" = ?\n";
		//@formatter:on
		jdbcTemplate.update(sql, new ArgumentPreparedStatementSetter(new Object[] { branchId }));
	}
}
