/*
 * Stores branches in the "branch" table through JDBC, in the same way as the baseline repository:
 * the base class gets the table, the columns and the id column, and this class supplies setters
 * and a row mapper in COLUMNS order. A branch's optional starting point, the commit it forked
 * from, is kept in two nullable columns, starting_point_branch_id and starting_point_version,
 * which are written as NULL for a root branch. Extra lookups find branches by history, optionally
 * narrowed by title. They return a list, so duplicate titles all come back.
 */
package fr.brarivan.perseus.server.versioning.infra.repositories;

import fr.brarivan.perseus.server.common.infra.repositories.AbstractSinglePKRepository;
import fr.brarivan.perseus.server.versioning.CommitID;
import fr.brarivan.perseus.server.versioning.IBranch;
import fr.brarivan.perseus.server.versioning.infra.entities.Branch;
import fr.brarivan.perseus.server.versioning.repositories.IBranchRepository;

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
public class BranchRepository extends AbstractSinglePKRepository<IBranch, UUID> implements IBranchRepository {
	/**
	 * Order matters here, because the mapper's indexes and the setters' arguments both follow it.
	 */
	private static final String[] COLUMNS = new String[] { "id", "history_id", "title", "archived", "created_date", "created_by", 
			"modified_date", "modified_by", "starting_point_branch_id", "starting_point_version" };
	private static final RowMapper<IBranch> ROW_MAPPER = new RowMapper<IBranch>() {

		@Override
		public IBranch mapRow(ResultSet rs, int rowNum) throws SQLException {
			// The required columns (id, history, created date, created by) throw on NULL when
			// parsed, while the modification pair may be NULL.
			UUID id = UUID.fromString(rs.getString(1));
			UUID historyId = UUID.fromString(rs.getString(2));
			String title = rs.getString(3);
			boolean archived = rs.getBoolean(4);
			Instant createdDate = rs.getTimestamp(5).toInstant();
			UUID createdBy = UUID.fromString(rs.getString(6));
			Instant modifiedDate = Optional.ofNullable(rs.getTimestamp(7)).map(Timestamp::toInstant).orElse(null);
			UUID modifiedBy = Optional.ofNullable(rs.getString(8)).map(UUID::fromString).orElse(null);
			Optional<UUID> startingPointBranchId = Optional.ofNullable(rs.getString(9)).map(UUID::fromString);
			Optional<Integer> startingPointVersion = Optional.ofNullable(rs.getInt(10));
			
			Optional<CommitID> startingPoint;
			// The starting point is set only when the branch-id column holds a value; otherwise
			// the branch reads back as a root.
			if (startingPointBranchId.isPresent() && startingPointVersion.isPresent()) {
				startingPoint = Optional.of(new CommitID(startingPointBranchId.get(), startingPointVersion.get()));
			} else {
				startingPoint = Optional.empty();
			}
			Branch branch = new Branch(id, historyId, createdDate, createdBy, title, startingPoint);
			branch.setArchived(archived);
			branch.setModifiedBy(modifiedBy);
			branch.setModifiedDate(modifiedDate);
			return branch;
		}
	};

	public BranchRepository(JdbcTemplate jdbcTemplate) {
		super(jdbcTemplate, "branch", COLUMNS, COLUMNS[0]);
	}
	
	@Override
	public List<IBranch> findByTitleAndHistoryId(String name, UUID historyId) {
		//@formatter:off
		String sql = String.format("SELECT %s FROM \"%s\" WHERE \"title\" = ? AND \"history_id\" = ?",
				columns.stream().map(colName -> String.format("\"%s\"", colName)).collect(Collectors.joining(",")),
				tableName);
		//@formatter:on
		List<IBranch> results = jdbcTemplate.query(sql, new ArgumentPreparedStatementSetter(new Object[] { name, historyId }),
				rowMapper());
		return results;
	}
	
	@Override
	public List<IBranch> findByHistoryId(UUID historyId) {
		//@formatter:off
		String sql = String.format("SELECT %s FROM \"%s\" WHERE \"history_id\" = ?",
				columns.stream().map(colName -> String.format("\"%s\"", colName)).collect(Collectors.joining(",")),
				tableName);
		//@formatter:on
		List<IBranch> results = jdbcTemplate.query(sql, new ArgumentPreparedStatementSetter(new Object[] { historyId }),
				rowMapper());
		return results;
	}

	@Override
	protected PreparedStatementSetter idClauseSetter(UUID id) {
		return new ArgumentPreparedStatementSetter(new Object[] { id });
	}

	@Override
	protected PreparedStatementSetter deleteSetter(IBranch branch) {
		return new ArgumentPreparedStatementSetter(new Object[] { branch.getId() });
	}

	@Override
	protected PreparedStatementSetter insertSetter(IBranch branch) {
		// Both starting-point columns come from the same Optional. A root branch writes NULL to
		// both, and a forked one writes both, e.g. (B, 3) for a fork at commit 3 of branch B.
		return new ArgumentPreparedStatementSetter(new Object[] {
				branch.getId(),
				branch.getHistoryId(),
				branch.getTitle(),
				branch.isArchived(),
				Optional.ofNullable(branch.getCreatedDate()).map(Timestamp::from).orElse(null),
				branch.getCreatedBy(),
				Optional.ofNullable(branch.getModifiedDate()).map(Timestamp::from).orElse(null),
				branch.getModifiedBy(),
				branch.getStartingPoint().map(CommitID::getBranchId).orElse(null),
				branch.getStartingPoint().map(CommitID::getVersion).orElse(null)
				});
	}

	@Override
	protected PreparedStatementSetter updateSetter(IBranch branch) {
		// These are the same values as insert with the id moved last; the statement must list its
		// placeholders in that order.
		return new ArgumentPreparedStatementSetter(new Object[] {
				branch.getHistoryId(),
				branch.getTitle(),
				branch.isArchived(),
				Optional.ofNullable(branch.getCreatedDate()).map(Timestamp::from).orElse(null),
				branch.getCreatedBy(), 
				Optional.ofNullable(branch.getModifiedDate()).map(Timestamp::from).orElse(null),
				branch.getModifiedBy(), 
				branch.getStartingPoint().map(CommitID::getBranchId).orElse(null),
				branch.getStartingPoint().map(CommitID::getVersion).orElse(null),
				branch.getId() });
	}

	@Override
	protected PreparedStatementSetter idListClauseSetter(List<UUID> idList) {
		return new PreparedStatementSetter() {
			@Override
			public void setValues(PreparedStatement ps) throws SQLException {
				// Binds the id list as one UUID array to the first placeholder, whatever the
				// list's length.
				ps.setArray(1, ps.getConnection().createArrayOf("UUID", idList.toArray()));
			}
		};
	}

	@Override
	protected RowMapper<IBranch> rowMapper() {
		// One shared mapper instance with no fields serves every query.
		return ROW_MAPPER;
	}
}
