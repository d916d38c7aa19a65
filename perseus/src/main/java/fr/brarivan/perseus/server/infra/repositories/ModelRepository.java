/*
 * Persists models in the model table and keeps their metamodel mappings in mm_mapping, keyed by
 * model uid and prefix. Writes go first through the inherited save and delete. This class then
 * replaces a model's mappings by deleting every mm_mapping row for its uid and inserting the
 * current map. Reads also start in the base class; findById, findAll, findAllById and
 * findByIdAndProjectId then fill each model's mapping map from mm_mapping.
 */
package fr.brarivan.perseus.server.infra.repositories;

import fr.brarivan.perseus.server.IModel;
import fr.brarivan.perseus.server.common.infra.repositories.AbstractSequencePKRepository;
import fr.brarivan.perseus.server.infra.entities.MetamodelMapping;
import fr.brarivan.perseus.server.infra.entities.Model;
import fr.brarivan.perseus.server.repositories.IModelRepository;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class ModelRepository extends AbstractSequencePKRepository<IModel> implements IModelRepository {

	private static final Logger LOGGER = LoggerFactory.getLogger(ModelRepository.class);

	/**
	 * Positions match COLUMNS and serve both for reading rows and for binding insert parameters.
	 */
	private static final int UID = 1;
	private static final int NAME = 2;
	private static final int DESCRIPTION = 3;
	private static final int PROJECT_ID = 4;
	private static final int ICON_HASH = 5;

	private static final String[] COLUMNS = new String[] { "uid", "name", "description", "project_id", "icon_hash" };

	private static final String DELETE_MAPPINGS_SQL = "DELETE FROM mm_mapping WHERE model_uid = ?\n";
	private static final String INSERT_MAPPINGS_SQL = "INSERT INTO mm_mapping (model_uid, prefix, mm_uid) VALUES (?, ?, ?)\n";
	private static final String SELECT_MAPPINGS_SQL = "SELECT prefix, mm_uid FROM mm_mapping WHERE model_uid = ?\n";
	private static final String SELECT_MAPPINGS_BY_UIDS_SQL = "SELECT model_uid, prefix, mm_uid FROM mm_mapping WHERE model_uid = ANY(?)\n";

	private static final RowMapper<IModel> ROW_MAPPER = new RowMapper<IModel>() {

		@Override
		public Model mapRow(ResultSet rs, int rowNum) throws SQLException {
			Model res = new Model();
			res.setUid(rs.getLong(UID));
			res.setName(rs.getString(NAME));
			res.setDescription(rs.getString(DESCRIPTION));
			res.setProjectId(rs.getString(PROJECT_ID));
			res.setIconHash(rs.getString(ICON_HASH));
			return res;
		}

	};

	public ModelRepository(JdbcTemplate jdbcTemplate) {
		super(jdbcTemplate, "model", COLUMNS, COLUMNS[0], "model_seq");
	}

	@Override
	public void delete(IModel entity) {
		// A new entity has no stored row, so nothing is deleted.
		if (!entity.isNew()) {
			// Mappings for the uid are removed before the model row itself, so no mm_mapping row
			// outlives its model.
			jdbcTemplate.update(DELETE_MAPPINGS_SQL, entity.getUid());
			super.delete(entity);
		}
	}

	@Override
	public <S extends IModel> S save(S entity) {
		S result = super.save(entity);

		// Mappings are replaced, not merged: every stored row for the uid is deleted and the
		// entity's current map is inserted, so an empty map leaves the model with no mappings. The
		// uid comes from the entity that super.save returns.
		jdbcTemplate.update(DELETE_MAPPINGS_SQL, result.getUid());
		List<Object[]> args = result.getMappings().entrySet().stream()
				.map(entry -> new Object[] { result.getUid(), entry.getKey(), entry.getValue().getMetamodelUid() })
				.toList();
		jdbcTemplate.batchUpdate(INSERT_MAPPINGS_SQL, args);

		return result;
	}

	@Override
	public <S extends IModel> List<S> saveAll(Iterable<S> entities) {
		List<S> result = super.saveAll(entities);

		List<Object[]> uidList = new ArrayList<>(result.size());
		List<Object[]> mappingsArgs = new ArrayList<>(result.size() * 8);
		StreamSupport.stream(result.spliterator(), false).forEach(e -> {
			uidList.add(new Object[] { e.getUid() });
			e.getMappings().entrySet().stream().forEach(entry -> mappingsArgs
					.add(new Object[] { e.getUid(), entry.getKey(), entry.getValue().getMetamodelUid() }));
		});

		// All deletes run before any insert; in the reverse order the deletes would wipe the rows
		// just written for the same uid.
		jdbcTemplate.batchUpdate(DELETE_MAPPINGS_SQL, uidList);
		jdbcTemplate.batchUpdate(INSERT_MAPPINGS_SQL, mappingsArgs);

		return result;
	}

	@Override
	public Optional<IModel> findById(Long id) {
		Optional<IModel> result = super.findById(id);

		result.ifPresent(model -> jdbcTemplate.query(SELECT_MAPPINGS_SQL, rs -> {
			String prefix = rs.getString(1);
			// rs.getLong gives 0 for a NULL mm_uid, and a repeated prefix overwrites the earlier
			// entry in the map.
			Long mmUid = rs.getLong(2);
			model.getMappings().put(prefix, new MetamodelMapping(model, prefix, mmUid));
		}, id));

		return result;
	}

	@Override
	public List<IModel> findAll() {
		List<IModel> models = super.findAll();
		loadModelMappings(models);
		return models;
	}

	@Override
	public List<IModel> findAllById(Iterable<Long> ids) {
		List<IModel> models = super.findAllById(ids);
		loadModelMappings(models);
		return models;
	}

	public Optional<IModel> findByIdAndProjectId(long modelId, String projectId) {
		// The base lookup does not load mappings; they are loaded only after the project check
		// passes.
		Optional<IModel> optModel = super.findById(modelId);
		if (optModel.isPresent()) {
			IModel model = optModel.get();
			// projectId must be non-null or equals throws, and a model whose project id is null
			// never matches.
			if (!projectId.equals(model.getProjectId())) {
				// A mismatch is logged and reported as not found, so callers cannot tell it apart
				// from a missing model.
				LOGGER.warn(String.format("Attempt to load model %d in wrong project '%s'", modelId, projectId));
				return Optional.empty();
			}
			loadModelMappings(List.of(model));
		}
		return optModel;
	}

	public List<IModel> findAllByProjectId(String projectId) {
		String sql = "SELECT uid, name, description, project_id, icon_hash\n" + "FROM model m\n"
				+ "WHERE project_id = ?\n";
		// Models returned here carry no mappings from mm_mapping.
		List<IModel> result = jdbcTemplate.query(sql, ps -> {
			ps.setObject(1, projectId);
		}, ROW_MAPPER);
		return result;
	}

	private void loadModelMappings(List<IModel> models) {
		// Collectors.toMap throws IllegalStateException if two models share a uid. An empty list
		// still sends one query, with an empty array that matches no row.
		Map<Long, IModel> modelsByUid = models.stream().collect(Collectors.toMap(IModel::getUid, m -> m));
		Object[] modelUids = models.stream().map(IModel::getUid).toArray();

		jdbcTemplate.query(SELECT_MAPPINGS_BY_UIDS_SQL, ps -> {
			ps.setArray(1, ps.getConnection().createArrayOf("BIGINT", modelUids));
		}, rs -> {
			Long modelUid = rs.getLong(1);
			String prefix = rs.getString(2);
			Long mmUid = rs.getLong(3);
			IModel model = modelsByUid.get(modelUid);
			// Each row is attached to the model with its uid; the query returns only uids taken
			// from the array, so the lookup finds a model.
			model.getMappings().put(prefix, new MetamodelMapping(model, prefix, mmUid));
		});
	}

	@Override
	protected PreparedStatementSetter idClauseSetter(Long id) {
		return new ArgumentPreparedStatementSetter(new Object[] { id });
	}

	@Override
	protected PreparedStatementSetter deleteSetter(IModel entity) {
		return new ArgumentPreparedStatementSetter(new Object[] { entity.getUid() });
	}

	@Override
	protected PreparedStatementSetter insertSetter(IModel entity) {
		return new PreparedStatementSetter() {

			@Override
			public void setValues(PreparedStatement ps) throws SQLException {
				ps.setLong(UID, entity.getUid());
				ps.setString(NAME, entity.getName());
				ps.setString(DESCRIPTION, entity.getDescription());
				// A null project id fails here with NullPointerException before anything is sent.
				ps.setObject(PROJECT_ID, Objects.requireNonNull(entity.getProjectId()));
				ps.setObject(ICON_HASH, entity.getIconHash());
			}

		};
	}

	@Override
	protected PreparedStatementSetter updateSetter(IModel entity) {
		return new PreparedStatementSetter() {

			@Override
			public void setValues(PreparedStatement ps) throws SQLException {
				ps.setString(1, entity.getName());
				ps.setString(2, entity.getDescription());
				ps.setObject(3, Objects.requireNonNull(entity.getProjectId()));
				ps.setObject(4, entity.getIconHash());
				// The uid is bound last, as the fifth parameter, after the four values being
				// written; the statement used with this setter must take its parameters in that
				// order.
				ps.setLong(5, entity.getUid());
			}

		};
	}

	protected PreparedStatementSetter idListClauseSetter(List<Long> idList) {
		return new PreparedStatementSetter() {

			@Override
			public void setValues(PreparedStatement ps) throws SQLException {
				// The whole id list goes as one BIGINT array into a single parameter.
				ps.setArray(1, ps.getConnection().createArrayOf("BIGINT", idList.toArray()));
			}

		};
	}

	protected RowMapper<IModel> rowMapper() {
		return ROW_MAPPER;
	}

	public Optional<Long> getMaxNumberOfModel() {
		// Counts models per project and keeps the largest count; for projects with 3 and 5 models
		// it gives 5. An empty table yields no group, so the Optional is empty.
		String sql = "SELECT count(uid) FROM model GROUP BY project_id ORDER BY count(uid) DESC LIMIT 1";
		return jdbcTemplate.queryForList(sql, Long.class).stream().findAny();
	}

}
