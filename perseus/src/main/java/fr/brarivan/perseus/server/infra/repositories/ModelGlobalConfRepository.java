/*
 * Stores one configuration UUID per model in the model_global_conf table, keyed by the model id,
 * through Spring's JdbcTemplate. The base repository receives the table, columns and key column,
 * and calls back into this class for the parameter setters and the shared row mapper. Here the
 * model id serves as both key and data, so delete and key lookups bind it directly.
 */
package fr.brarivan.perseus.server.infra.repositories;

import fr.brarivan.perseus.server.IModelGlobalConf;
import fr.brarivan.perseus.server.common.infra.repositories.AbstractSinglePKRepository;
import fr.brarivan.perseus.server.infra.entities.ModelGlobalConf;
import fr.brarivan.perseus.server.repositories.IModelGlobalConfRepository;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class ModelGlobalConfRepository extends AbstractSinglePKRepository<IModelGlobalConf, Long> implements IModelGlobalConfRepository {

	
	
	private static final int MODEL_UID = 1;
	private static final int CONFIGURATION = 2;
	
	private static final String[] COLUMNS = new String[] { 
			"model_uid", 
			"configuration" 
	};

	/**
	 * configuration is read as text and parsed, so a NULL or malformed value makes UUID.fromString
	 * throw.
	 */
	private static final RowMapper<IModelGlobalConf> ROW_MAPPER = new RowMapper<IModelGlobalConf>() {

		@Override
		public ModelGlobalConf mapRow(ResultSet rs, int rowNum) throws SQLException {
			final ModelGlobalConf res = new ModelGlobalConf(false);
			res.setModelId(rs.getLong(MODEL_UID));
			res.setConfigurationId(UUID.fromString(rs.getString(CONFIGURATION)));
			return res;
		}
	};

	
	public ModelGlobalConfRepository(JdbcTemplate jdbcTemplate) {
		// COLUMNS[MODEL_UID - 1] is "model_uid", so the model id is the key.
		super(jdbcTemplate, "model_global_conf", COLUMNS, COLUMNS[MODEL_UID - 1]);
	}

	
	@Override
	protected PreparedStatementSetter idClauseSetter(Long id) {
		return new ArgumentPreparedStatementSetter(new Object[] { id });
	}

	@Override
	protected PreparedStatementSetter deleteSetter(IModelGlobalConf entity) {
		return new ArgumentPreparedStatementSetter(new Object[] { entity.getModelId() });
	}

	@Override
	protected PreparedStatementSetter insertSetter(IModelGlobalConf entity) {
		return new ArgumentPreparedStatementSetter(new Object[] { entity.getModelId(), entity.getConfigurationId() });
	}

	@Override
	protected PreparedStatementSetter updateSetter(IModelGlobalConf entity) {
		// The configuration comes first and the model id last, the reverse of the insert order.
		return new ArgumentPreparedStatementSetter(new Object[] { entity.getConfigurationId(), entity.getModelId() });
	}

	@Override
	protected PreparedStatementSetter idListClauseSetter(final List<Long> idList) {
		return new PreparedStatementSetter() {
			public void setValues(PreparedStatement ps) throws SQLException {
				// Binds the whole id list as one BIGINT array at parameter 1, so a single
				// placeholder covers any list length.
				ps.setArray(1, ps.getConnection().createArrayOf("BIGINT", idList.toArray()));
			}
		};
	}

	@Override
	protected RowMapper<IModelGlobalConf> rowMapper() {
		return ROW_MAPPER;
	}

}
