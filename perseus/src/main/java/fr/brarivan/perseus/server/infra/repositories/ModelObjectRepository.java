/*
 * Reads and writes model_object rows through the inherited JdbcTemplate. Two row mappers share
 * summary(), and the full one adds the four JSON columns, which one shared ObjectMapper parses
 * into maps or an ObjectNode and jsonb() turns back into jsonb parameters for insert and update.
 * List arguments are bound as SQL arrays and matched with = ANY(?), so each call runs a fixed
 * number of statements whatever the list size, except findAllById, which runs one per model.
 * Search methods build a Criteria whose where() text and setter() bindings must stay in step;
 * search pages the matching rows, and searchGroups counts them per model and metaclass.
 */
package fr.brarivan.perseus.server.infra.repositories;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.brarivan.perseus.server.IModelObject;
import fr.brarivan.perseus.server.ModelObjectID;
import fr.brarivan.perseus.server.common.infra.repositories.AbstractListCrudRepository;
import fr.brarivan.perseus.server.infra.entities.ModelObject;
import fr.brarivan.perseus.server.repositories.IModelObjectRepository;

import java.sql.Array;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.postgresql.util.PGobject;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * Model objects of the models (table model_object), keyed by model uid and object uid. A "summary" leaves out the
 * JSON columns (props, incoming, outgoing, links). The search queries return, per object: uid, name, metaclass uid,
 * metaclass name, model uid, model name, icon hash; the group queries: model uid, model name, metaclass uid, metaclass
 * name, model icon hash, count.
 */
@Repository
public class ModelObjectRepository extends AbstractListCrudRepository<IModelObject, ModelObjectID>
		implements IModelObjectRepository {

	/**
	 * Column order here fixes the parameter positions in insertSetter (1 to 11) and, for the
	 * non-key columns, in updateSetter; reordering one without the other writes values into the
	 * wrong columns.
	 */
	private static final String[] COLUMNS = { "model_uid", "uid", "name", "metaclass_uid", "parent_uid",
			"target_model_uri", "icon_hash", "props", "incoming", "outgoing", "links" };

	/**
	 * Key columns in the order idClauseSetter binds them: model uid first, then object uid.
	 */
	private static final String[] ID_COLUMNS = { "model_uid", "uid" };

	/**
	 * Both column lists prefix the mo alias, so every query using them must alias model_object as
	 * mo; the result labels stay the bare column names that summary reads.
	 */
	private static final String SUMMARY_COLUMNS = "mo.model_uid, mo.uid, mo.name, mo.metaclass_uid, mo.parent_uid, mo.target_model_uri, mo.icon_hash";

	private static final String FULL_COLUMNS = SUMMARY_COLUMNS + ", mo.props, mo.incoming, mo.outgoing, mo.links";

	/** Objects that are roots of their model: neither contained nor proxies of objects of other models. */
	private static final String ROOT_CLAUSE = "mo.parent_uid IS NULL AND mo.target_model_uri IS NULL";

	/** Metaclasses of the representation descriptors, in the representations metamodel. */
	private static final String REPRESENTATION_DESCRIPTOR_CLAUSE = "mc.name IN ('RepresentationDescriptor', 'DRepresentationDescriptor')"
			+ " AND mm.ns_uri LIKE 'http://www.brarivan.fr/perseus/server/representations%'";

	/**
	 * Seven columns, the size toRow is given in search; mo.name and mc.name both come back
	 * labelled name, so these rows are read by position in toRow rather than by label.
	 */
	private static final String SEARCH_COLUMNS = "mo.uid, mo.name, mo.metaclass_uid, mc.name, mo.model_uid, m.name, mo.icon_hash";

	/**
	 * Five columns; searchGroups adds COUNT(*) as a sixth and repeats this same list in its GROUP
	 * BY.
	 */
	private static final String GROUP_COLUMNS = "mo.model_uid, m.name, mo.metaclass_uid, mc.name, m.icon_hash";

	/**
	 * Joins model and metaclass so that the project filter (m.project_id) and the type filter
	 * (mc.name) built by Criteria.where can apply.
	 */
	private static final String SEARCH_FROM = "FROM model_object mo\n" //
			+ "JOIN model m ON (m.uid = mo.model_uid)\n" //
			+ "JOIN mclassifier mc ON (mc.uid = mo.metaclass_uid)\n";

	/**
	 * One shared mapper, used both to parse the JSON columns on read and to serialise values into
	 * jsonb parameters on write.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<>() {
	};

	private static final RowMapper<IModelObject> SUMMARY_MAPPER = (rs, rowNum) -> summary(rs);

	/**
	 * Extends a summary with the four JSON columns, so it works only on queries selecting
	 * FULL_COLUMNS; props, incoming and outgoing become maps, links a Jackson ObjectNode.
	 */
	private static final RowMapper<IModelObject> FULL_MAPPER = (rs, rowNum) -> {
		ModelObject mo = summary(rs);
		mo.setJsonProps(readMap(rs.getString("props")));
		mo.setIncoming(readMap(rs.getString("incoming")));
		mo.setOutgoing(readMap(rs.getString("outgoing")));
		String links = rs.getString("links");
		// A NULL links column leaves the links unset; JSON that is not an object, such as an
		// array, fails the cast and, like unparsable text, is rethrown as SQLException so the
		// query fails rather than returning a partial object.
		if (links != null) {
			try {
				mo.setLinks((ObjectNode) MAPPER.readTree(links));
			} catch (JsonProcessingException | ClassCastException e) {
				throw new SQLException(e);
			}
		}
		return mo;
	};

	public ModelObjectRepository(JdbcTemplate jdbcTemplate) {
		super(jdbcTemplate, "model_object", COLUMNS, ID_COLUMNS);
	}

	/**
	 * Reads the seven summary columns by label, so it serves both mappers and any query whose
	 * select list contains SUMMARY_COLUMNS.
	 */
	private static ModelObject summary(ResultSet rs) throws SQLException {
		ModelObject mo = new ModelObject(false);
		mo.setModelUid(rs.getLong("model_uid"));
		mo.setUid(rs.getString("uid"));
		mo.setName(rs.getString("name"));
		mo.setMetaclassUid(rs.getLong("metaclass_uid"));
		mo.setParentUid(rs.getString("parent_uid"));
		mo.setTargetModelUri(rs.getString("target_model_uri"));
		mo.setIconHash(rs.getString("icon_hash"));
		return mo;
	}

	/**
	 * A NULL column yields null rather than an empty map; bad JSON is wrapped in SQLException so
	 * it travels through the JdbcTemplate row-mapping path.
	 */
	private static Map<String, Object> readMap(String json) throws SQLException {
		if (json == null) {
			return null;
		}
		try {
			return MAPPER.readValue(json, MAP_TYPE);
		} catch (JsonProcessingException e) {
			throw new SQLException(e);
		}
	}

	/**
	 * Turns a map or node into a jsonb-typed parameter; null stays null instead of being
	 * serialised as the JSON text null.
	 */
	private static PGobject jsonb(Object value) throws SQLException {
		if (value == null) {
			return null;
		}
		PGobject result = new PGobject();
		result.setType(TYPE_JSONB);
		try {
			result.setValue(MAPPER.writeValueAsString(value));
		} catch (JsonProcessingException e) {
			throw new SQLException(e);
		}
		return result;
	}

	/**
	 * A list is bound as one SQL array so a single placeholder used with = ANY(?) matches any
	 * number of values; an empty list gives an empty array, which matches no row.
	 */
	private static Array bigints(Connection con, List<Long> values) throws SQLException {
		return con.createArrayOf("BIGINT", values.toArray());
	}

	private static Array strings(Connection con, List<String> values) throws SQLException {
		return con.createArrayOf("VARCHAR", values.toArray());
	}

	/**
	 * Columns and where are pasted into the SQL text, so only constant fragments may go there;
	 * every value must go through args.
	 */
	private List<IModelObject> query(String where, RowMapper<IModelObject> mapper, String columns, Object... args) {
		String sql = String.format("SELECT %s FROM model_object mo WHERE %s", columns, where);
		return jdbcTemplate.query(sql, mapper, args);
	}

	@Override
	protected RowMapper<IModelObject> rowMapper() {
		return FULL_MAPPER;
	}

	@Override
	protected PreparedStatementSetter idClauseSetter(ModelObjectID id) {
		return new ArgumentPreparedStatementSetter(new Object[] { id.getModelUid(), id.getUid() });
	}

	@Override
	protected PreparedStatementSetter insertSetter(IModelObject entity) {
		// Positions 1 to 11 follow COLUMNS order; the four JSON fields go through jsonb so they
		// reach the database typed as jsonb.
		return ps -> {
			ps.setLong(1, entity.getModelUid());
			ps.setString(2, entity.getUid());
			ps.setString(3, entity.getName());
			ps.setLong(4, entity.getMetaclassUid());
			ps.setString(5, entity.getParentUid());
			ps.setString(6, entity.getTargetModelUri());
			ps.setString(7, entity.getIconHash());
			ps.setObject(8, jsonb(entity.getJsonProps()));
			ps.setObject(9, jsonb(entity.getIncoming()));
			ps.setObject(10, jsonb(entity.getOutgoing()));
			ps.setObject(11, jsonb(entity.getLinks()));
		};
	}

	@Override
	protected PreparedStatementSetter updateSetter(IModelObject entity) {
		// Positions 1 to 9 carry the non-key columns in COLUMNS order and 10 to 11 the key, model
		// uid then uid; the statement this fills must keep that layout.
		return ps -> {
			ps.setString(1, entity.getName());
			ps.setLong(2, entity.getMetaclassUid());
			ps.setString(3, entity.getParentUid());
			ps.setString(4, entity.getTargetModelUri());
			ps.setString(5, entity.getIconHash());
			ps.setObject(6, jsonb(entity.getJsonProps()));
			ps.setObject(7, jsonb(entity.getIncoming()));
			ps.setObject(8, jsonb(entity.getOutgoing()));
			ps.setObject(9, jsonb(entity.getLinks()));
			ps.setLong(10, entity.getModelUid());
			ps.setString(11, entity.getUid());
		};
	}

	@Override
	protected PreparedStatementSetter deleteSetter(IModelObject entity) {
		// Rebuilds the ID from the entity's key fields so a delete binds exactly like a lookup by
		// ID.
		return idClauseSetter(new ModelObjectID(entity.getModelUid(), entity.getUid()));
	}

	@Override
	public List<IModelObject> findAllById(Iterable<ModelObjectID> ids) {
		// Groups the requested uids by model, keeping first-seen order, so each model costs one
		// query: ids (1,a), (2,b), (1,c) give two queries, model 1 with [a, c] and model 2 with
		// [b]. The result follows that grouping and database order, not input order; unknown ids
		// are absent and repeated ones come back once.
		Map<Long, List<String>> uidsByModel = new LinkedHashMap<>();
		for (ModelObjectID id : ids) {
			uidsByModel.computeIfAbsent(id.getModelUid(), m -> new ArrayList<>()).add(id.getUid());
		}
		List<IModelObject> result = new ArrayList<>();
		// drillDown is true, so these are full objects with their JSON content.
		uidsByModel.forEach((modelUid, uids) -> result.addAll(this.loadModelObjectSummariesByUids(modelUid, uids, true)));
		return result;
	}

	@Override
	public List<IModelObject> findAll(Sort sort) {
		// "TRUE" gives a valid WHERE for the ordering suffix to follow.
		return query("TRUE" + toOrderBy(sort), FULL_MAPPER, FULL_COLUMNS);
	}

	@Override
	public Page<IModelObject> findAll(Pageable pageable) {
		List<IModelObject> content = query("TRUE" + toPagingClause(pageable), FULL_MAPPER, FULL_COLUMNS);
		// The total comes from count(), over the whole table, independent of the page returned.
		return new PageImpl<>(content, pageable, count());
	}

	// ---- tree

	@Override
	public List<IModelObject> findRoots(long modelId) {
		// Root objects with all JSON columns; the next method returns the same rows as summaries.
		return query("mo.model_uid = ? AND " + ROOT_CLAUSE, FULL_MAPPER, FULL_COLUMNS, modelId);
	}

	@Override
	public List<IModelObject> findRootSummariesByModelId(long modelId) {
		return query("mo.model_uid = ? AND " + ROOT_CLAUSE, SUMMARY_MAPPER, SUMMARY_COLUMNS, modelId);
	}

	@Override
	public List<IModelObject> findRootSummariesByModelIds(List<Long> modelIds) {
		// One query for several models; an empty list binds an empty array and returns no rows.
		String sql = String.format("SELECT %s FROM model_object mo WHERE mo.model_uid = ANY(?) AND %s", SUMMARY_COLUMNS,
				ROOT_CLAUSE);
		return jdbcTemplate.query(con -> {
			var ps = con.prepareStatement(sql);
			ps.setArray(1, bigints(con, modelIds));
			return ps;
		}, SUMMARY_MAPPER);
	}

	@Override
	public int deleteAllByModelId(long modelId) {
		// Returns the number of rows deleted; every object of the model matches, children
		// included.
		return jdbcTemplate.update("DELETE FROM model_object WHERE model_uid = ?", modelId);
	}

	@Override
	public List<IModelObject> loadChildrenSummaries(ModelObjectID mOID) {
		// Only direct children, matched by parent_uid within the same model.
		return query("mo.model_uid = ? AND mo.parent_uid = ?", SUMMARY_MAPPER, SUMMARY_COLUMNS, mOID.getModelUid(),
				mOID.getUid());
	}

	@Override
	public List<IModelObject> loadChildrenSummaries(long modelId, List<String> childUids) {
		// Summaries only (drillDown false); an empty list returns at once without a query.
		return this.loadModelObjectSummariesByUids(modelId, childUids, false);
	}

	@Override
	public List<IModelObject> loadViewChildrenSummaries(ModelObjectID mOID) {
		// Same rows as loadChildrenSummaries(ModelObjectID) but with FULL_COLUMNS and FULL_MAPPER,
		// so the JSON content is included.
		return query("mo.model_uid = ? AND mo.parent_uid = ?", FULL_MAPPER, FULL_COLUMNS, mOID.getModelUid(),
				mOID.getUid());
	}

	@Override
	public List<IModelObject> getChildren(ModelObjectID id) {
		return this.loadViewChildrenSummaries(id);
	}

	@Override
	public Optional<IModelObject> loadModelObjectSummaryByUid(ModelObjectID mOID) {
		// Model uid and uid form the key, so at most one row is expected; findFirst turns none
		// into an empty Optional.
		return query("mo.model_uid = ? AND mo.uid = ?", SUMMARY_MAPPER, SUMMARY_COLUMNS, mOID.getModelUid(), mOID.getUid())
				.stream().findFirst();
	}

	/**
	 * With {@code drillDown}, the objects are loaded with their JSON content (properties, references and links).
	 */
	@Override
	public List<IModelObject> loadModelObjectSummariesByUids(long modelId, List<String> uids, boolean drillDown) {
		// Returns an immutable empty list without a query.
		if (uids.isEmpty()) {
			return List.of();
		}
		// drillDown picks the column list and the mapper together; FULL_MAPPER on SUMMARY_COLUMNS
		// would fail reading the absent props column.
		String sql = String.format("SELECT %s FROM model_object mo WHERE mo.model_uid = ? AND mo.uid = ANY(?)",
				drillDown ? FULL_COLUMNS : SUMMARY_COLUMNS);
		return jdbcTemplate.query(con -> {
			var ps = con.prepareStatement(sql);
			ps.setLong(1, modelId);
			ps.setArray(2, strings(con, uids));
			return ps;
		}, drillDown ? FULL_MAPPER : SUMMARY_MAPPER);
	}

	@Override
	public List<Long> loadChildrenMetaclassIds(ModelObjectID mOID) {
		// Metaclass uids of the direct children, each once and in ascending order.
		return jdbcTemplate.queryForList(
				"SELECT DISTINCT metaclass_uid FROM model_object WHERE model_uid = ? AND parent_uid = ? ORDER BY metaclass_uid",
				Long.class, mOID.getModelUid(), mOID.getUid());
	}

	/**
	 * @return for each of the given objects that has children, the uids of its children's metaclasses
	 */
	@Override
	public Map<String, List<Long>> loadChildrenMetaclassIds(long modelId, List<String> childUids) {
		// LinkedHashMap keeps keys in the SQL order, parent_uid ascending; an object without
		// children gets no key rather than an empty list.
		Map<String, List<Long>> result = new LinkedHashMap<>();
		if (childUids.isEmpty()) {
			return result;
		}
		jdbcTemplate.query(con -> {
			var ps = con.prepareStatement("SELECT DISTINCT parent_uid, metaclass_uid FROM model_object"
					+ " WHERE model_uid = ? AND parent_uid = ANY(?) ORDER BY parent_uid, metaclass_uid");
			ps.setLong(1, modelId);
			ps.setArray(2, strings(con, childUids));
			return ps;
		}, rs -> {
			// Runs once per row; the given uids are matched against parent_uid, and ordering by
			// metaclass keeps each list ascending: rows (a,3), (a,7), (b,3) give {a=[3, 7],
			// b=[3]}.
			result.computeIfAbsent(rs.getString(1), k -> new ArrayList<>()).add(rs.getLong(2));
		});
		return result;
	}

	@Override
	public Optional<IModelObject> findByIdAndProjectId(ModelObjectID id, String projectId) {
		// The join to model makes the lookup also check the project, so an existing object whose
		// model belongs to another project yields an empty Optional.
		String sql = String.format("SELECT %s FROM model_object mo JOIN model m ON (m.uid = mo.model_uid)"
				+ " WHERE mo.model_uid = ? AND mo.uid = ? AND m.project_id = ?", FULL_COLUMNS);
		return jdbcTemplate.query(sql, FULL_MAPPER, id.getModelUid(), id.getUid(), projectId).stream().findFirst();
	}

	/**
	 * @return the representation descriptors of the model whose target is the given object
	 */
	@Override
	public List<IModelObject> getRepresentationsOwnedBy(ModelObjectID id) {
		// Matches descriptors by the target value of the outgoing JSON, read as text with ->>,
		// against the object's uid within the same model.
		String sql = String.format("SELECT %s FROM model_object mo\n" //
				+ "JOIN mclassifier mc ON (mc.uid = mo.metaclass_uid)\n" //
				+ "JOIN metamodel mm ON (mm.uid = mc.mm_uid)\n" //
				+ "WHERE mo.model_uid = ? AND mo.outgoing->>'target' = ? AND %s", SUMMARY_COLUMNS,
				REPRESENTATION_DESCRIPTOR_CLAUSE);
		return jdbcTemplate.query(sql, SUMMARY_MAPPER, id.getModelUid(), id.getUid());
	}

	/**
	 * Every representation descriptor of the model, whatever object it targets.
	 */
	@Override
	public List<IModelObject> getRepresentationsOwnedBy(long modelId) {
		String sql = String.format("SELECT %s FROM model_object mo\n" //
				+ "JOIN mclassifier mc ON (mc.uid = mo.metaclass_uid)\n" //
				+ "JOIN metamodel mm ON (mm.uid = mc.mm_uid)\n" //
				+ "WHERE mo.model_uid = ? AND %s", SUMMARY_COLUMNS, REPRESENTATION_DESCRIPTOR_CLAUSE);
		return jdbcTemplate.query(sql, SUMMARY_MAPPER, modelId);
	}

	/**
	 * @return the number of objects of the model that has the most
	 */
	@Override
	public Optional<Long> getMaxNumberOfObject() {
		// Counts objects per model and keeps the largest; with no objects MAX yields NULL, which
		// becomes an empty Optional.
		return Optional.ofNullable(jdbcTemplate.queryForObject(
				"SELECT MAX(n) FROM (SELECT COUNT(*) AS n FROM model_object GROUP BY model_uid) c", Long.class));
	}

	@Override
	public List<Long> getAllMetaclassIdsUsedInModel(long modeId) {
		// Each metaclass uid once, in no set order.
		return jdbcTemplate.queryForList("SELECT DISTINCT metaclass_uid FROM model_object WHERE model_uid = ?", Long.class,
				modeId);
	}

	@Override
	public List<Long> getAllMetaclassIdsUsedInProject(String projectId) {
		return jdbcTemplate.queryForList("SELECT DISTINCT mo.metaclass_uid FROM model_object mo"
				+ " JOIN model m ON (m.uid = mo.model_uid) WHERE m.project_id = ?", Long.class, projectId);
	}

	// ---- search

	/**
	 * The criteria of a search in the objects of a project: the models to search in (all when none), a LIKE pattern
	 * on the name (and, with {@code inAttributes}, on the properties too), and the metaclass names (all when none).
	 */
	private record Criteria(String projectId, List<Long> modelIds, String namePattern, boolean inAttributes,
			boolean caseSensitive, List<String> types) {

		String where() {
			// Objects with a target model URI are excluded from every search.
			StringBuilder sb = new StringBuilder("WHERE m.project_id = ? AND mo.target_model_uri IS NULL");
			if (modelIds != null && !modelIds.isEmpty()) {
				sb.append(" AND mo.model_uid = ANY(?)");
			}
			if (namePattern != null) {
				// ILIKE matches ignoring case; the pattern is used as given, so callers supply any
				// % wildcards.
				String like = caseSensitive ? "LIKE" : "ILIKE";
				sb.append(" AND (mo.name ").append(like).append(" ?");
				if (inAttributes) {
					// props::text matches against the whole JSON text of the properties, keys
					// included, with the same pattern.
					sb.append(" OR mo.props::text ").append(like).append(" ?");
				}
				sb.append(')');
			}
			if (types != null && !types.isEmpty()) {
				sb.append(" AND mc.name = ANY(?)");
			}
			// The trailing newline lets callers append ORDER BY or GROUP BY directly.
			return sb.append('\n').toString();
		}

		PreparedStatementSetter setter() {
			return ps -> {
				// Placeholders are numbered in the order where() emits them, and each test here
				// must match its twin there: modelIds [3, 5], a pattern with inAttributes and no
				// types bind 1 the project, 2 the model array, 3 and 4 the pattern.
				int i = 1;
				ps.setString(i++, projectId);
				if (modelIds != null && !modelIds.isEmpty()) {
					ps.setArray(i++, bigints(ps.getConnection(), modelIds));
				}
				if (namePattern != null) {
					ps.setString(i++, namePattern);
					if (inAttributes) {
						ps.setString(i++, namePattern);
					}
				}
				if (types != null && !types.isEmpty()) {
					ps.setArray(i++, strings(ps.getConnection(), types));
				}
			};
		}
	}

	private Page<Object[]> search(Pageable pageable, Criteria criteria) {
		String where = criteria.where();
		// The count and page queries share the where text, and each gets a fresh setter binding
		// the same values; a null count becomes 0.
		Long total = jdbcTemplate.query("SELECT COUNT(*) " + SEARCH_FROM + where, criteria.setter(), COUNT_EXTRACTOR);
		// Ties on name are broken by model uid and uid, so the order is stable and consecutive
		// pages don't overlap; size 20 and offset 40 give LIMIT 20 OFFSET 40.
		String sql = "SELECT " + SEARCH_COLUMNS + "\n" + SEARCH_FROM + where + "ORDER BY mo.name, mo.model_uid, mo.uid"
				+ String.format("\nLIMIT %d OFFSET %d", pageable.getPageSize(), pageable.getOffset());
		List<Object[]> rows = jdbcTemplate.query(sql, criteria.setter(), (rs, rowNum) -> toRow(rs, 7));
		return new PageImpl<>(rows, pageable, total == null ? 0 : total);
	}

	private List<Object[]> searchGroups(Criteria criteria) {
		// One row per model and metaclass with its object count, ordered by model name then
		// metaclass name; the result is not paged.
		String sql = "SELECT " + GROUP_COLUMNS + ", COUNT(*)\n" + SEARCH_FROM + criteria.where() + "GROUP BY "
				+ GROUP_COLUMNS + "\nORDER BY m.name, mo.model_uid, mc.name";
		return jdbcTemplate.query(sql, criteria.setter(), (rs, rowNum) -> toRow(rs, 6));
	}

	/**
	 * Copies columns by position into an array, JDBC columns being 1-based; size must match the
	 * select list (7 for search, 6 for groups).
	 */
	private static Object[] toRow(ResultSet rs, int size) throws SQLException {
		Object[] row = new Object[size];
		for (int i = 0; i < size; i++) {
			row[i] = rs.getObject(i + 1);
		}
		return row;
	}

	/**
	 * Each search wrapper fixes the name pattern, the inAttributes and caseSensitive flags and the
	 * types; null or empty model or type lists drop that filter.
	 */
	@Override
	public Page<Object[]> searchByTypes(Pageable pageable, String projectId, List<Long> modelIds, List<String> types) {
		return search(pageable, new Criteria(projectId, modelIds, null, false, false, types));
	}

	@Override
	public Page<Object[]> searchByName(Pageable pageable, String projectId, List<Long> modelIds, String namePattern) {
		return search(pageable, new Criteria(projectId, modelIds, namePattern, false, false, null));
	}

	@Override
	public Page<Object[]> searchByNameAttr(Pageable pageable, String projectId, List<Long> modelIds, String namePattern) {
		return search(pageable, new Criteria(projectId, modelIds, namePattern, true, false, null));
	}

	@Override
	public Page<Object[]> searchByNameCaseSensitive(Pageable pageable, String projectId, List<Long> modelIds,
			String namePattern) {
		return search(pageable, new Criteria(projectId, modelIds, namePattern, false, true, null));
	}

	@Override
	public Page<Object[]> searchByNameAttrCaseSensitive(Pageable pageable, String projectId, List<Long> modelIds,
			String namePattern) {
		return search(pageable, new Criteria(projectId, modelIds, namePattern, true, true, null));
	}

	@Override
	public Page<Object[]> searchByNameAndTypes(Pageable pageable, String projectId, List<Long> modelIds,
			String namePattern, List<String> names) {
		return search(pageable, new Criteria(projectId, modelIds, namePattern, false, false, names));
	}

	@Override
	public Page<Object[]> searchByNameAttrAndTypes(Pageable pageable, String projectId, List<Long> modelIds,
			String namePattern, List<String> types) {
		return search(pageable, new Criteria(projectId, modelIds, namePattern, true, false, types));
	}

	@Override
	public Page<Object[]> searchByNameAndTypesCaseSensitive(Pageable pageable, String projectId, List<Long> modelIds,
			String namePattern, List<String> types) {
		return search(pageable, new Criteria(projectId, modelIds, namePattern, false, true, types));
	}

	@Override
	public Page<Object[]> searchByNameAttrAndTypesCaseSensitive(Pageable pageable, String projectId,
			List<Long> modelIds, String namePattern, List<String> types) {
		return search(pageable, new Criteria(projectId, modelIds, namePattern, true, true, types));
	}

	/**
	 * Group counterparts of the searches above, taking the same criteria but no paging.
	 */
	@Override
	public List<Object[]> searchGroupByTypes(String projectId, List<Long> modelIds, List<String> types) {
		return searchGroups(new Criteria(projectId, modelIds, null, false, false, types));
	}

	@Override
	public List<Object[]> searchGroupByName(String projectId, List<Long> modelIds, String namePattern) {
		return searchGroups(new Criteria(projectId, modelIds, namePattern, false, false, null));
	}

	@Override
	public List<Object[]> searchGroupByNameAttr(String projectId, List<Long> modelIds, String namePattern) {
		return searchGroups(new Criteria(projectId, modelIds, namePattern, true, false, null));
	}

	@Override
	public List<Object[]> searchGroupByNameCaseSensitive(String projectId, List<Long> modelIds, String namePattern) {
		return searchGroups(new Criteria(projectId, modelIds, namePattern, false, true, null));
	}

	@Override
	public List<Object[]> searchGroupByNameAttrCaseSensitive(String projectId, List<Long> modelIds,
			String namePattern) {
		return searchGroups(new Criteria(projectId, modelIds, namePattern, true, true, null));
	}

	@Override
	public List<Object[]> searchGroupByNameAndTypes(String projectId, List<Long> modelIds, String namePattern,
			List<String> names) {
		return searchGroups(new Criteria(projectId, modelIds, namePattern, false, false, names));
	}

	@Override
	public List<Object[]> searchGroupByNameAttrAndTypes(String projectId, List<Long> modelIds, String namePattern,
			List<String> types) {
		return searchGroups(new Criteria(projectId, modelIds, namePattern, true, false, types));
	}

	@Override
	public List<Object[]> searchGroupByNameAndTypesCaseSensitive(String projectId, List<Long> modelIds,
			String namePattern, List<String> types) {
		return searchGroups(new Criteria(projectId, modelIds, namePattern, false, true, types));
	}

	@Override
	public List<Object[]> searchGroupByNameAttrAndTypesCaseSensitive(String projectId, List<Long> modelIds,
			String namePattern, List<String> types) {
		return searchGroups(new Criteria(projectId, modelIds, namePattern, true, true, types));
	}

}
