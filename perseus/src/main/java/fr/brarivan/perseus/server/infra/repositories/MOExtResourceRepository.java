/*
 * Stores links between a model object and an external resource in the mo_ext_res table, keyed by a
 * UUID uid, through Spring's JdbcTemplate. The base repository receives the table, column list and
 * key column, then calls back into this class for the key, delete, insert, update and id-list
 * parameter setters and for the shared row mapper. The finders filter by project, model, object,
 * link qualified name and status. Several of them also check the related ext_res row, and through
 * it ext_configuration, with EXISTS subqueries. One query returns raw column maps for invalid or
 * broken links instead of entities.
 */
package fr.brarivan.perseus.server.infra.repositories;

import fr.brarivan.perseus.server.IMOExtResource;
import fr.brarivan.perseus.server.common.infra.repositories.AbstractSinglePKRepository;
import fr.brarivan.perseus.server.infra.entities.MOExtResource;
import fr.brarivan.perseus.server.repositories.IMOExtResourceRepository;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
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
public class MOExtResourceRepository extends AbstractSinglePKRepository<IMOExtResource, UUID>
		implements IMOExtResourceRepository {

	/**
	 * These are 1-based JDBC indexes, one more than each column's position in COLUMNS. Every
	 * finder SELECT lists columns in that order so the shared mapper can read by index.
	 */
	private static final int UID = 1;
	private static final int PROJECT_ID = 2;
	private static final int MODEL_UID = 3;
	private static final int OBJECT_UID = 4;
	private static final int EXT_RES_ID = 5;
	private static final int STATUS = 6;
	private static final int QNAME_NS_URI = 7;
	private static final int QNAME_LOCAL_PART = 8;
	private static final int REVERSE_LINK_TYPE = 9;
	private static final int TITLE = 10;
	
	private static final String[] COLUMNS = new String[] { 
			"uid", 
			"project_id", 
			"model_uid", 
			"object_uid", 
			"ext_res_id", 
			"status",
			"qname_ns_uri",
			"qname_local_part",
			"reverse_link_type",
			"title"
	};

	/**
	 * uid and ext_res_id are read as strings and parsed, so both must be non-null, valid UUID text
	 * or UUID.fromString throws. The other text columns may be null and are copied as they are.
	 */
	private static final RowMapper<IMOExtResource> ROW_MAPPER = new RowMapper<IMOExtResource>() {

		@Override
		public MOExtResource mapRow(ResultSet rs, int rowNum) throws SQLException {
			final MOExtResource res = new MOExtResource(false);
			res.setId(UUID.fromString(rs.getString(UID)));
			res.setProjectId(rs.getString(PROJECT_ID));
			res.setModelId(rs.getLong(MODEL_UID));
			res.setObjectUid(rs.getString(OBJECT_UID));
			res.setExtResourceId(UUID.fromString(rs.getString(EXT_RES_ID)));
			res.setStatus(rs.getString(STATUS));
			res.setQnameNsUri(rs.getString(QNAME_NS_URI));
			res.setQnameLocalPart(rs.getString(QNAME_LOCAL_PART));
			res.setReverseLinkType(rs.getString(REVERSE_LINK_TYPE));
			res.setTitle(rs.getString(TITLE));
			return res;
		}
	};

	public MOExtResourceRepository(JdbcTemplate jdbcTemplate) {
		// COLUMNS[UID - 1] is "uid", so links are keyed by their UUID.
		super(jdbcTemplate, "mo_ext_res", COLUMNS, COLUMNS[UID - 1]);
	}
	
	@Override
	public boolean hasActiveLinks(String projectUid) {
		// COUNT(*) > 0 always yields exactly one row, so queryForObject returns true or false and
		// never meets an empty result. Statuses L, P and S form the set that the finders here
		// treat as active.
		String sql = "SELECT COUNT(*) > 0 FROM mo_ext_res moer\n" + 
				"WHERE project_id = ?\n" +
				"AND status in ('L', 'P', 'S')\n";
		return jdbcTemplate.queryForObject(sql, Boolean.class, projectUid);
	}

	@Override
	public List<IMOExtResource> findActiveFromModelObject(String projectUid, long modelId, String objectId) {
		String sql = "SELECT uid, project_id, model_uid, object_uid, ext_res_id, status, qname_ns_uri, qname_local_part, reverse_link_type, title\n" +
				"FROM mo_ext_res moer WHERE project_id = ?\n" + 
				"AND model_uid = ?\n" + 
				"AND object_uid = ?\n" +
				"AND status in ('L', 'P', 'S')\n";
		// Closing the stream in try-with-resources releases the connection once the list is built.
		try (Stream<IMOExtResource> s = jdbcTemplate.queryForStream(sql, ROW_MAPPER,
				new Object[] { projectUid, modelId, objectId })) {
			return s.toList();
		}
	}

	@Override
	public Optional<IMOExtResource> findBySourceLinkTypeAndTargetId(long modelId, String objectId, String prefix,
			String localPart, UUID targetId) {
		// The parameter named prefix is compared with qname_ns_uri. The EXISTS subquery matches
		// the same row as moer.ext_res_id = targetId, but it also requires that row to exist in
		// ext_res.
		String sql = "SELECT uid, project_id, model_uid, object_uid, ext_res_id, status, qname_ns_uri, qname_local_part, reverse_link_type, title\n" + 
				"FROM mo_ext_res moer\n" + 
				"WHERE moer.model_uid = ?\n" + 
				"AND moer.object_uid = ?\n" +
				"AND moer.qname_ns_uri = ?\n"+
				"AND moer.qname_local_part = ?\n"+
				"AND EXISTS(\n" + 
				"    SELECT er.uid FROM ext_res er\n" + 
				"    WHERE er.uid = moer.ext_res_id\n" + 
				"    AND er.uid = ?)\n";
		// There is no ORDER BY, so when several links match, the database decides which one
		// findFirst returns.
		try (Stream<IMOExtResource> s = jdbcTemplate.queryForStream(sql, ROW_MAPPER,
				new Object[] { modelId, objectId, prefix, localPart, targetId})) {
			return s.findFirst();
		}
	}

	@Override
	public Optional<IMOExtResource> findBySourceLinkTypeAndTargetUrlWithNoConfig(long modelId, String objectId,
			String prefix, String localPart, String targetURL) {
		// Matches only external resources with the given uri and no configuration. A resource with
		// the same uri but a configuration is not returned here.
		String sql = "SELECT uid, project_id, model_uid, object_uid, ext_res_id, status, qname_ns_uri, qname_local_part, reverse_link_type, title\n" + 
				"FROM mo_ext_res moer\n" + 
				"WHERE moer.model_uid = ?\n" + 
				"AND moer.object_uid = ?\n" +
				"AND moer.qname_ns_uri = ?\n"+
				"AND moer.qname_local_part = ?\n"+
				"AND EXISTS(\n" + 
				"    SELECT er.uid FROM ext_res er\n" + 
				"    WHERE er.uid = moer.ext_res_id\n" + 
				"    AND er.uri = ?\n" + 
				"    AND er.configuration IS NULL)\n";
		try (Stream<IMOExtResource> s = jdbcTemplate.queryForStream(sql, ROW_MAPPER,
				new Object[] { modelId, objectId, prefix, localPart, targetURL})) {
			return s.findFirst();
		}
	}

	@Override
	public Optional<IMOExtResource> findBySourceLinkTypeAndTargetUrlWithConfig(long modelId, String objectId,
			String prefix, String localPart, String targetURL, String configUri) {
		// The EXISTS subqueries are nested: the external resource must have the given uri, and its
		// configuration row in ext_configuration must have configUri as its uri. A resource
		// without a configuration never matches.
		String sql = "SELECT uid, project_id, model_uid, object_uid, ext_res_id, status, qname_ns_uri, qname_local_part, reverse_link_type, title\n" + 
				"FROM mo_ext_res moer\n" + 
				"WHERE moer.model_uid = ?\n" + 
				"AND moer.object_uid = ?\n" +
				"AND moer.qname_ns_uri = ?\n"+
				"AND moer.qname_local_part = ?\n"+
				"AND EXISTS(\n" + 
				"    SELECT er.uid FROM ext_res er\n" + 
				"    WHERE er.uid = moer.ext_res_id\n" + 
				"    AND er.uri = ?\n"+
				"    AND EXISTS(\n" + 
				"        SELECT ec.uid FROM ext_configuration ec\n" + 
				"        WHERE ec.uid = er.configuration\n" + 
				"        AND ec.uri = ?))\n";
		try (Stream<IMOExtResource> s = jdbcTemplate.queryForStream(sql, ROW_MAPPER,
				new Object[] { modelId, objectId, prefix, localPart, targetURL, configUri})) {
			return s.findFirst();
		}
	}

	@Override
	public List<IMOExtResource> findBySourceStatusAndTargetUrlWithReverseWithNoConfig(long modelId, String objectId,
			String status, String targetURL) {
		// Filters on link status instead of qualified name and returns every match, limited to
		// resources with the given uri and no configuration.
		String sql = "SELECT uid, project_id, model_uid, object_uid, ext_res_id, status, qname_ns_uri, qname_local_part, reverse_link_type, title\n" + 
				"FROM mo_ext_res moer\n" + 
				"WHERE moer.model_uid = ?\n" + 
				"AND moer.object_uid = ?\n" +
				"AND moer.status = ?\n"+
				"AND EXISTS(\n" + 
				"    SELECT er.uid FROM ext_res er\n" + 
				"    WHERE er.uid = moer.ext_res_id\n" + 
				"    AND er.uri = ?\n" + 
				"    AND er.configuration IS NULL)\n";
		try (Stream<IMOExtResource> s = jdbcTemplate.queryForStream(sql, ROW_MAPPER,
				new Object[] { modelId, objectId, status, targetURL})) {
			return s.toList();
		}
	}

	@Override
	public List<IMOExtResource> findActiveFromModel(long modelId) {
		String sql = "SELECT uid, project_id, model_uid, object_uid, ext_res_id, status, qname_ns_uri, qname_local_part, reverse_link_type, title\n" +
				"FROM mo_ext_res moer\n" + 
				"WHERE moer.model_uid = ?\n" + 
				"AND status in ('L', 'P', 'S')\n";
		try (Stream<IMOExtResource> s = jdbcTemplate.queryForStream(sql, ROW_MAPPER,
				new Object[] { modelId })) {
			return s.toList();
		}
	}
	
	@Override
	public List<Map<String, Object>> findInvalidFromModel(long modelId) {
		// Two branches joined by UNION ALL. The first keeps links whose model object exists and
		// whose status is L, Q, D or P, or any status but E when the resource is flagged missing;
		// it marks them broken FALSE. The second keeps links other than E whose model object no
		// longer exists and marks them broken TRUE. It fills name, metaclass and icon with null
		// and takes the title from ext_res. The varchar casts give both branches matching column
		// types.
		String sql="SELECT Cast(moer.uid as varchar), moer.status, Cast(moer.object_uid as varchar), mo.name, moer.title, er.uri, moer.qname_ns_uri, moer.qname_local_part, mo.metaclass_uid, mo.icon_hash, FALSE as broken, er.missing as missing\n" + 
				"FROM mo_ext_res moer\n" + 
				"INNER JOIN model_object mo ON (mo.uid = moer.object_uid AND mo.model_uid = moer.model_uid)\n" + 
				"INNER JOIN ext_res er ON moer.ext_res_id = er.uid\n" + 
				"WHERE moer.model_uid = ? AND (moer.status in ('L', 'Q', 'D', 'P') OR (moer.status <> 'E' AND er.missing))\n" + 
				"UNION ALL\n" + 
				"SELECT Cast(moer.uid as varchar), moer.status, Cast(moer.object_uid as varchar), null, er.title, er.uri, moer.qname_ns_uri, moer.qname_local_part, null, null, TRUE as broken, er.missing as missing\n" + 
				"FROM mo_ext_res moer\n" + 
				"INNER JOIN ext_res er ON moer.ext_res_id = er.uid\n" + 
				"WHERE moer.model_uid = ? AND moer.status <> 'E' AND NOT EXISTS (SELECT uid from model_object mo WHERE (mo.model_uid = moer.model_uid AND mo.uid = moer.object_uid))\n";
		// The model id is bound twice, once for each branch. The first branch needs the model
		// object to exist and the second needs it to be absent, so no link is listed by both.
		return jdbcTemplate.queryForList(sql, new Object[] { modelId, modelId });
	}

	@Override
	public Optional<Long> getMaxNumberOfMOExtResource() {
		// Counts links per project and keeps the largest count: with 3 links in one project and 5
		// in another, it returns 5. An empty table produces no groups, so the Optional is empty.
		String query = "SELECT COUNT(uid) FROM mo_ext_res\n" +
				"GROUP BY project_id\n" + 
				"ORDER BY count(uid) DESC LIMIT 1\n";
		return jdbcTemplate.queryForList(query, Long.class).stream().findAny();
	}

	@Override
	public List<Long> getReferringModelIds(UUID extResId) {
		// There is no DISTINCT, so a model with three active links to the resource appears three
		// times.
		String query = "SELECT model_uid\n" + 
				"FROM mo_ext_res moer\n" + 
				"WHERE moer.ext_res_id = ?\n" +
				"AND moer.status in ('L', 'P', 'S')\n";
		return jdbcTemplate.queryForList(query, Long.class, extResId);
	}

	@Override
	protected PreparedStatementSetter idClauseSetter(UUID id) {
		return new ArgumentPreparedStatementSetter(new Object[] { id });
	}

	@Override
	protected PreparedStatementSetter deleteSetter(IMOExtResource entity) {
		return new ArgumentPreparedStatementSetter(new Object[] { entity.getId() });
	}

	@Override
	protected PreparedStatementSetter insertSetter(IMOExtResource entity) {
		// Values follow COLUMNS order with the id first.
		return new ArgumentPreparedStatementSetter(
				new Object[] { entity.getId(),
						entity.getProjectId(),
						entity.getModelId(),
						entity.getObjectUid(),
						entity.getExtResourceId(),
						entity.getStatus(),
						entity.getQnameNsUri(),
						entity.getQnameLocalPart(),
						entity.getReverseLinkType(),
						entity.getTitle()
				});
	}

	@Override
	protected PreparedStatementSetter updateSetter(IMOExtResource entity) {
		// Same values as the insert, with the id moved last.
		return new ArgumentPreparedStatementSetter(
				new Object[] { entity.getProjectId(),
						entity.getModelId(),
						entity.getObjectUid(),
						entity.getExtResourceId(),
						entity.getStatus(),
						entity.getQnameNsUri(),
						entity.getQnameLocalPart(),
						entity.getReverseLinkType(),
						entity.getTitle(),
						entity.getId()
				});
	}

	@Override
	protected PreparedStatementSetter idListClauseSetter(final List<UUID> idList) {
		return new PreparedStatementSetter() {
			public void setValues(PreparedStatement ps) throws SQLException {
				// Binds the whole id list as one UUID array at parameter 1, so one placeholder
				// covers any list length.
				ps.setArray(1, ps.getConnection().createArrayOf("UUID", idList.toArray()));
			}
		};
	}

	@Override
	protected RowMapper<IMOExtResource> rowMapper() {
		return ROW_MAPPER;
	}

}
