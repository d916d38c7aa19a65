/*
 * Persists jobs in the job table through Spring's JdbcTemplate. It gives the base repository the
 * table name, column list, key column and job_seq sequence, and supplies the setters and row
 * mapper that the base class calls for key, delete, insert, update and id-list statements. Every
 * read goes through one shared row mapper, which turns type and status strings into enums,
 * nullable timestamps into Instants and a PostgreSQL jsonb result into a payload object. Writes
 * serialize the payload back to jsonb text. The custom finders add time-window, account and status
 * filters in hand-written SQL that lists columns in the order the mapper reads them.
 */
package fr.brarivan.perseus.server.infra.repositories;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.IJob;
import fr.brarivan.perseus.server.common.infra.repositories.AbstractSequencePKRepository;
import fr.brarivan.perseus.server.infra.entities.Job;
import fr.brarivan.perseus.server.jobs.AbstractJobPayload;
import fr.brarivan.perseus.server.jobs.JobStatus;
import fr.brarivan.perseus.server.jobs.JobType;
import fr.brarivan.perseus.server.repositories.IJobRepository;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import org.postgresql.util.PGobject;
import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class JobRepository extends AbstractSequencePKRepository<IJob> implements IJobRepository {

	/**
	 * These are 1-based JDBC column indexes, each one more than the matching position in COLUMNS.
	 * Every finder SELECT uses the same column order, so the mapper reads the right column by
	 * index.
	 */
	private static final int UID = 1;
	private static final int TYPE = 2;
	private static final int LABEL = 3;
	private static final int STATUS = 4;
	private static final int CREATED_BY = 5;
	private static final int SCHEDULED_AT = 6;
	private static final int STARTED_AT = 7;
	private static final int FINISHED_AT = 8;
	private static final int RESULT = 9;

	private static final String[] COLUMNS = new String[] { "uid", "type", "label", "status", "created_by",
			"scheduled_at", "started_at", "finished_at", "result" };

	/**
	 * One stateless mapper, shared by the base class and the finders. Type and status must hold
	 * exact enum constant names, since valueOf throws IllegalArgumentException otherwise. A null
	 * timestamp leaves the matching field unset.
	 */
	private static final RowMapper<IJob> ROW_MAPPER = new RowMapper<>() {

		@Override
		public Job mapRow(ResultSet rs, int rowNum) throws SQLException {
			final Job job = new Job();
			job.setId(rs.getLong(UID));
			job.setType(JobType.valueOf(rs.getString(TYPE)));
			job.setLabel(rs.getString(LABEL));
			job.setStatus(JobStatus.valueOf(rs.getString(STATUS)));
			job.setCreatedBy(rs.getObject(CREATED_BY, UUID.class));
			Optional.ofNullable(rs.getTimestamp(SCHEDULED_AT)).ifPresent(f -> job.setScheduledAt(f.toInstant()));
			Optional.ofNullable(rs.getTimestamp(STARTED_AT)).ifPresent(f -> job.setStartedAt(f.toInstant()));
			Optional.ofNullable(rs.getTimestamp(FINISHED_AT)).ifPresent(f -> job.setFinishedAt(f.toInstant()));
			// The jsonb column arrives as a PGobject, and SQL NULL leaves the result unset. JSON
			// parse errors are rethrown as SQLException so they surface through the JDBC call.
			String resultJson = Optional.ofNullable(rs.getObject(RESULT)).map(PGobject.class::cast)
					.map(PGobject::getValue).orElse(null);
			if (resultJson != null) {
				try {
					job.setResult(new ObjectMapper().readerFor(AbstractJobPayload.class).readValue(resultJson));
				} catch (JsonProcessingException e) {
					throw new SQLException(e);
				}
			}
			return job;
		}

	};

	public JobRepository(JdbcTemplate jdbcTemplate) {
		// COLUMNS[UID - 1] is "uid", which makes uid the key column.
		super(jdbcTemplate, "job", COLUMNS, COLUMNS[UID - 1], "job_seq");
	}

	@Override
	protected PreparedStatementSetter idClauseSetter(Long id) {
		return new ArgumentPreparedStatementSetter(new Object[] { id });
	}

	@Override
	protected PreparedStatementSetter deleteSetter(IJob entity) {
		return new ArgumentPreparedStatementSetter(new Object[] { entity.getId() });
	}

	private ObjectMapper om = new ObjectMapper();

	@Override
	protected PreparedStatementSetter insertSetter(IJob entity) {
		// A null result serializes to the JSON text null, so it is stored as a jsonb null rather
		// than SQL NULL. Serialization errors become an unchecked IllegalStateException because
		// this method declares no checked exceptions.
		PGobject result = null;
		try {
			String resultJson = om.writeValueAsString(entity.getResult());
			result = new PGobject();
			result.setType("jsonb");
			result.setValue(resultJson);
		} catch (JsonProcessingException | SQLException e) {
			throw new IllegalStateException(e);
		}

		// Values follow COLUMNS order with the id first. scheduledAt must be set, because
		// Timestamp.from throws on null; startedAt and finishedAt may be null.
		return new ArgumentPreparedStatementSetter(new Object[] { entity.getId(), entity.getType().toString(),
				entity.getLabel(), entity.getStatus().toString(), entity.getCreatedBy(),
				Timestamp.from(entity.getScheduledAt()), Optional.ofNullable(entity.getStartedAt()).map(Timestamp::from)
						.orElse(null),
				Optional.ofNullable(entity.getFinishedAt()).map(Timestamp::from).orElse(null), result });
	}

	@Override
	protected PreparedStatementSetter updateSetter(IJob entity) {
		PGobject result = null;
		try {
			String resultJson = om.writeValueAsString(entity.getResult());
			result = new PGobject();
			result.setType("jsonb");
			result.setValue(resultJson);
		} catch (JsonProcessingException | SQLException e) {
			throw new IllegalStateException(e);
		}

		// Same values as the insert, but the id moves last, after the eight data columns.
		// scheduledAt again must be non-null.
		return new ArgumentPreparedStatementSetter(new Object[] { entity.getType().toString(), entity.getLabel(),
				entity.getStatus().toString(), entity.getCreatedBy(), Timestamp.from(entity.getScheduledAt()),
				Optional.ofNullable(entity.getStartedAt()).map(Timestamp::from).orElse(null),
				Optional.ofNullable(entity.getFinishedAt()).map(Timestamp::from).orElse(null), result, entity.getId() });
	}

	@Override
	protected PreparedStatementSetter idListClauseSetter(final List<Long> idList) {
		return new PreparedStatementSetter() {
			public void setValues(PreparedStatement ps) throws SQLException {
				// The whole id list is bound as one BIGINT array at parameter 1, so a single
				// placeholder covers any list length. An empty list binds an empty array.
				ps.setArray(1, ps.getConnection().createArrayOf("BIGINT", idList.toArray()));
			}
		};
	}

	@Override
	protected RowMapper<IJob> rowMapper() {
		return ROW_MAPPER;
	}

	@Override
	public List<IJob> findAllAfter(Instant min) {
		String sql = "SELECT uid, type, label, status, created_by, scheduled_at, started_at, finished_at, result\n"
				+ "FROM job j\n" + "WHERE j.finished_at IS NULL OR j.finished_at >= ?\n";
		// Keeps jobs still running (finished_at NULL) or finished at or after min. With min at
		// 10:00, a job finished at 09:59 is dropped and one finished at 10:00 is kept. Closing the
		// stream releases the connection.
		try (Stream<IJob> s = jdbcTemplate.queryForStream(sql, ROW_MAPPER,
				new Object[] { Timestamp.from(min) })) {
			return s.toList();
		}
	}
	
	@Override
	public List<IJob> findByAccountIdAfter(Instant min, UUID accountId) {
		// The parentheses make the created_by filter apply to both branches of the OR. Without
		// them, every unfinished job of every account would be returned.
		String sql = "SELECT uid, type, label, status, created_by, scheduled_at, started_at, finished_at, result\n"
				+ "FROM job j\n" 
				+ "WHERE (j.finished_at IS NULL OR j.finished_at >= ?)\n"
				+ "AND  j.created_by = ?\n";
		try (Stream<IJob> s = jdbcTemplate.queryForStream(sql, ROW_MAPPER,
				new Object[] { Timestamp.from(min), accountId })) {
			return s.toList();
		}
	}
	
	@Override
	public Optional<IJob> findByAccountIdAndUID(long uid, UUID accountId) {
		String sql = "SELECT uid, type, label, status, created_by, scheduled_at, started_at, finished_at, result\n"
				+ "FROM job j\n" 
				+ "WHERE j.uid = ?\n"
				+ "AND  j.created_by = ?\n";
		try (Stream<IJob> s = jdbcTemplate.queryForStream(sql, ROW_MAPPER,
				new Object[] { uid, accountId })) {
			// Returns the first matching row, or empty when the uid does not belong to the
			// account.
			return s.findFirst();
		}
	}

	@Override
	public List<IJob> findAllUnfinished() {
		// Rows with a NULL status are excluded too, because <> yields unknown for NULL.
		String sql = "SELECT uid, type, label, status, created_by, scheduled_at, started_at, finished_at, result\n"
				+ "FROM job j\n" + "WHERE j.status <> 'DONE'\n";
		try (Stream<IJob> s = jdbcTemplate.queryForStream(sql, ROW_MAPPER)) {
			return s.toList();
		}
	}

}
