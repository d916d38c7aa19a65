/*
 * Stores links between a model id and a history UUID in the model_history table, where the two
 * columns together form the key. Reads go through the shared ROW_MAPPER, which reads by column
 * position, so each query here selects model_id and then history_id. findAllById splits a batch of
 * composite keys into one array query per model id. The setters pass both key values, in COLUMNS
 * order, to the inherited insert and delete; rows can be added and removed but not updated.
 */
package fr.brarivan.perseus.server.infra.repositories;

import fr.brarivan.perseus.server.IModelHistory;
import fr.brarivan.perseus.server.ModelHistoryID;
import fr.brarivan.perseus.server.common.infra.repositories.AbstractListCrudRepository;
import fr.brarivan.perseus.server.infra.entities.ModelHistory;
import fr.brarivan.perseus.server.repositories.IModelHistoryRepository;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class ModelHistoryRepository extends AbstractListCrudRepository<IModelHistory, ModelHistoryID>
		implements IModelHistoryRepository {

	/**
	 * Positions of model_id and history_id in each SELECT list that ROW_MAPPER reads.
	 */
	private static final int MODEL_ID = 1;
	private static final int HISTORY_ID = 2;

	private static final String[] COLUMNS = new String[] { "model_id", "history_id", };

	private static final String[] ID_COLUMNS = new String[] { "model_id", "history_id", };

	private static final RowMapper<IModelHistory> ROW_MAPPER = new RowMapper<IModelHistory>() {

		@Override
		public ModelHistory mapRow(ResultSet rs, int rowNum) throws SQLException {
			ModelHistory res = new ModelHistory(false);
			res.setModelId(rs.getLong(MODEL_ID));
			// UUID.fromString throws NullPointerException if history_id is null, and
			// IllegalArgumentException if the text is not a UUID.
			res.setHistoryId(UUID.fromString(rs.getString(HISTORY_ID)));
			return res;
		}

	};

	public ModelHistoryRepository(JdbcTemplate jdbcTemplate) {
		super(jdbcTemplate, "model_history", COLUMNS, ID_COLUMNS);
	}

	public Optional<IModelHistory> findByModelId(long modelId) {
		String sql = "SELECT model_id, history_id FROM model_history WHERE model_id = ?\n";
		// The stream holds the open JDBC result set, so try-with-resources closes it once the
		// first row is taken.
		try (Stream<IModelHistory> s = jdbcTemplate.queryForStream(sql, ROW_MAPPER, modelId)) {
			// If several rows share the model id, the first in database order is returned; no row
			// gives an empty Optional.
			return s.findFirst();
		}
	}

	public Optional<IModelHistory> findByBranchId(UUID branchId) {
		// A branch is matched to its model through the history_id column the two tables share.
		String sql = "SELECT mh.model_id, mh.history_id FROM model_history mh\n"
				+ "JOIN branch b on (b.history_id = mh.history_id)\n" + "WHERE b.id = ?\n";
		try (Stream<IModelHistory> s = jdbcTemplate.queryForStream(sql, ROW_MAPPER, branchId)) {
			return s.findFirst();
		}
	}

	@Override
	public List<IModelHistory> findAllById(Iterable<ModelHistoryID> ids) {
		// Groups history ids by model id, and the LinkedHashMap keeps the order in which models
		// were first seen, so results come back grouped by model in that order. For ids (1,a),
		// (1,b), (2,c) the map is {1=[a,b], 2=[c]} and two queries run.
		Map<Long, List<UUID>> historyByModels = new LinkedHashMap<>();
		int size = 0;
		for (ModelHistoryID id : ids) {
			historyByModels.computeIfAbsent(id.getModelId(), uid -> new ArrayList<>()).add(id.getHistoryId());
			size++;
		}

		String sql = String.format("SELECT model_id, history_id FROM %s WHERE %s = ? AND %s = ANY(?)", tableName,
				ID_COLUMNS[0], ID_COLUMNS[1]);

		List<IModelHistory> result = new ArrayList<>(size);
		// With no ids neither branch runs, and the empty list is returned without touching the
		// database.
		if (historyByModels.size() > 1) {
			for (Map.Entry<Long, List<UUID>> entry : historyByModels.entrySet()) {
				List<IModelHistory> partialResult = jdbcTemplate.query(sql,
						multiIdClauseSetter(entry.getKey(), entry.getValue()), rowMapper());
				result.addAll(partialResult);
			}
		} else if (!historyByModels.isEmpty()) {
			Map.Entry<Long, List<UUID>> entry = historyByModels.entrySet().iterator().next();
			// With a single model, the list the query returns replaces the preallocated one.
			result = jdbcTemplate.query(sql, multiIdClauseSetter(entry.getKey(), entry.getValue()), rowMapper());
		}
		return result;
	}

	protected PreparedStatementSetter multiIdClauseSetter(Long modelId, List<UUID> historyIds) {
		return new PreparedStatementSetter() {

			@Override
			public void setValues(PreparedStatement ps) throws SQLException {
				// Types.OTHER leaves it to the driver to resolve the type of the model id.
				ps.setObject(1, modelId, Types.OTHER);
				// A history id repeated in the array still matches its row only once through ANY.
				ps.setArray(2, ps.getConnection().createArrayOf("UUID", historyIds.toArray()));
			}

		};
	}

	@Override
	protected PreparedStatementSetter idClauseSetter(ModelHistoryID id) {
		return new ArgumentPreparedStatementSetter(new Object[] { id.getModelId(), id.getHistoryId() });
	}

	@Override
	protected PreparedStatementSetter insertSetter(IModelHistory entity) {
		return new ArgumentPreparedStatementSetter(new Object[] { entity.getModelId(), entity.getHistoryId(), });
	}

	@Override
	protected PreparedStatementSetter deleteSetter(IModelHistory entity) {
		return new ArgumentPreparedStatementSetter(new Object[] { entity.getModelId(), entity.getHistoryId(), });
	}

	@Override
	protected PreparedStatementSetter updateSetter(IModelHistory entity) {
		// Every column is a key column, so an update would have nothing left to set.
		throw new UnsupportedOperationException();
	}

	protected RowMapper<IModelHistory> rowMapper() {
		return ROW_MAPPER;
	}
}
