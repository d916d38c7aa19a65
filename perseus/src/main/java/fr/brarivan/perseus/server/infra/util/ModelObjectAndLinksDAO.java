/*
 * Loads model objects from PostgreSQL together with their external-resource links, returning each
 * object as one ModelObjectAndLinksRow holding a list of LinkRow. The query joins each object to
 * its link rows, so an object with n matching links comes back as n result rows, or as one row
 * with null link columns when none match. ModelObjectAndLinksExtractor folds consecutive rows that
 * share a uid back into one object. loadModelObjectAndLinks runs the built-in single-object
 * lookup, while query runs caller-supplied SQL through the same extractor. A fresh JdbcTemplate
 * over the injected DataSource is built on each call.
 */
package fr.brarivan.perseus.server.infra.util;

import fr.brarivan.perseus.server.common.infra.util.ListAwarePreparedStatementSetter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.sql.DataSource;

import org.postgresql.util.PGobject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.stereotype.Component;

/**
 * DAO to fetch one {@link ModelObjectAndLinksRow} row or a list of same, from SQL queries.
 */
@Component
public class ModelObjectAndLinksDAO {
	private static final Logger LOGGER = LoggerFactory.getLogger(ModelObjectAndLinksDAO.class);
	/**
	 * The outer joins keep the object even when it has no mo_ext_res row in status L, Q or S; its
	 * link columns are then null. A link whose ext_res row is in another project still appears,
	 * but with null er_uri and er_title. The three placeholders take project id, model uid and
	 * object uid, in that order.
	 */
	private static final String SELECT_MO_AND_ACTIVE_LINKS = "SELECT mo.*, mc.name AS mc_name, moer.qname_ns_uri, moer.qname_local_part, er.uri AS er_uri, er.title AS er_title\n" + //
			"  FROM model_object mo\n" + //
			"  INNER JOIN model m ON (mo.model_uid = m.uid)\n" + //
			"  INNER JOIN mclassifier mc ON (mo.metaclass_uid = mc.uid)\n" + //
			"  LEFT OUTER JOIN mo_ext_res moer ON (mo.uid = moer.object_uid AND mo.model_uid = moer.model_uid AND moer.status IN ('L', 'Q', 'S'))\n" + //
			"  LEFT OUTER JOIN ext_res er ON (moer.ext_res_id = er.uid and er.project_id = m.project_id)\n" +
			"  WHERE m.project_id = ? AND mo.model_uid = ? AND mo.uid = ?";
	private final DataSource dataSource;

	// dependency injection
	public ModelObjectAndLinksDAO(DataSource ds) {
		// Fails at construction when no DataSource is given.
		dataSource = Objects.requireNonNull(ds);
	}

	/**
	 *
	 * @param projectId
	 * @param modelId
	 * @param objectId
	 * @return 0..1 row containing information about the element with given <code>objectId</code> and its
	 *         <em>active</em> links
	 */
	public Optional<ModelObjectAndLinksRow> loadModelObjectAndLinks(String projectId, long modelId, String objectId) {
		// The level check skips building the log message when debug logging is off.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("START ModelObjectAndLinksDAO.loadModelObjectAndLinks"));
		}
		JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
		// Arguments are listed in the order of the query's placeholders. The extractor then folds
		// all rows of one uid into a single object carrying every joined link.
		List<ModelObjectAndLinksRow> list = jdbcTemplate.query(SELECT_MO_AND_ACTIVE_LINKS,
				new ListAwarePreparedStatementSetter(List.of(projectId, modelId, objectId)), // List<Object>
				new ModelObjectAndLinksExtractor());

		Optional<ModelObjectAndLinksRow> result;
		if (list.isEmpty()) {
			result = Optional.empty();
		} else {
			result = Optional.of(list.get(0));
			// Only the first object is kept; any further ones are logged as a warning rather than
			// raising an error.
			if (list.size() > 1) {
				LOGGER.warn(String.format("Ignoring additional rows returned by 'loadModelObjectAndLinks' SQL query that should return 0..1 row (projectId=%s, modelId=%d, objId=%s", projectId, modelId, objectId));
			}
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("END   ModelObjectAndLinksDAO.loadModelObjectAndLinks"));
		}
		return result;
	}

	/**
	 * Convenience method, given a full SQL query string and some arguments for it,
	 * will get the result of the query and return it as a List of
	 * {@link ModelObjectAndLinksDAO.ModelObjectAndLinksRow}.
	 *
	 * @param sqlQuery
	 * @param arguments
	 * @return the results of executing the query
	 */
	public List<ModelObjectAndLinksDAO.ModelObjectAndLinksRow> query(String sqlQuery, List<?> arguments) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("START ModelObjectAndLinksDAO.query"));
		}
		JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
		// arguments is cast to a raw Collection for the setter's constructor, and its elements
		// bind placeholders in list order. The SQL must select, by name, every column the
		// extractor reads, and must return each object's rows next to each other, or that object
		// is split into several entries.
		List<ModelObjectAndLinksDAO.ModelObjectAndLinksRow> result = jdbcTemplate.query(sqlQuery, new ListAwarePreparedStatementSetter((Collection) arguments), // List<Object>
				new ModelObjectAndLinksExtractor());
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("END   ModelObjectAndLinksDAO.query"));
		}
		return result;
	}

	/**
	 * Simple row structure for holding the contents of one row from the
	 * <code>model_object join mo_ext_res join ext_res</code> table join.
	 */
	public static class ModelObjectAndLinksRow {
		/**
		 * Type name set on every PGobject built by the four JSON setters.
		 */
		private static final String TYPE_JSONB = "jsonb";
		private long modelUid;
		private String uid;
		private PGobject jsonProps;
		private PGobject outgoing;
		private PGobject incoming;
		private String name;
		private String parentUid;
		private long metaclassUid;
		private String metaclassName;
		private String targetModelURI;
		private PGobject links;
		private String iconHash;
		private List<LinkRow> linkRows; // each entry corresponds to a row 'mo_ext_res join ext_res' with
										// the right model_object.uid

		public long getModelUid() {
			return modelUid;
		}

		public void setModelUid(long modelUid) {
			this.modelUid = modelUid;
		}

		public String getUid() {
			return uid;
		}

		public void setUid(String uid) {
			this.uid = uid;
		}

		public String getJsonProps() {
			// Returns null when the setter was never called or was given null, since a PGobject
			// holding null yields null.
			return jsonProps == null ? null : jsonProps.getValue();
		}

		/**
		 * Always replaces the field with a new jsonb-typed PGobject, even for null text.
		 */
		public void setJsonProps(String jsonProps) throws SQLException {
			PGobject pgo = new PGobject();
			pgo.setType(TYPE_JSONB);
			pgo.setValue(jsonProps);
			this.jsonProps = pgo;
		}

		public String getOutgoing() {
			return outgoing == null ? null : outgoing.getValue();
		}

		public void setOutgoing(String outgoing) throws SQLException {
			PGobject pgo = new PGobject();
			pgo.setType(TYPE_JSONB);
			pgo.setValue(outgoing);
			this.outgoing = pgo;
		}

		public String getIncoming() {
			return incoming == null ? null : incoming.getValue();
		}

		public void setIncoming(String incoming) throws SQLException {
			PGobject pgo = new PGobject();
			pgo.setType(TYPE_JSONB);
			pgo.setValue(incoming);
			this.incoming = pgo;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getParentUid() {
			return parentUid;
		}

		public void setParentUid(String parentUid) {
			this.parentUid = parentUid;
		}

		public long getMetaclassUid() {
			return metaclassUid;
		}

		public void setMetaclassUid(long metaclassUid) {
			this.metaclassUid = metaclassUid;
		}

		public String getMetaclassName() {
			return metaclassName;
		}

		public void setMetaclassName(String metaclassName) {
			this.metaclassName = metaclassName;
		}

		public String getTargetModelURI() {
			return targetModelURI;
		}

		public void setTargetModelURI(String targetModelURI) {
			this.targetModelURI = targetModelURI;
		}

		public String getLinks() {
			return links == null ? null : links.getValue();
		}

		public void setLinks(String links) throws SQLException {
			PGobject pgo = new PGobject();
			pgo.setType(TYPE_JSONB);
			pgo.setValue(links);
			this.links = pgo;
		}

		public String getIconHash() {
			return iconHash;
		}

		public void setIconHash(String iconHash) {
			this.iconHash = iconHash;
		}

		public List<LinkRow> getLinkRows() {
			return linkRows;
		}

		public void setLinkRows(List<LinkRow> linkRows) {
			this.linkRows = linkRows;
		}
	}

	/**
	 * Simple row structure for holding the contents of one row from the
	 * <code>mo_ext_res join ext_res</code> table join.
	 */
	public static class LinkRow {
		private String prefix;
		private String localName;
		private String artifactUri;
		private String title;

		public String getPrefix() {
			return prefix;
		}

		public void setPrefix(String prefix) {
			this.prefix = prefix;
		}

		public String getLocalName() {
			return localName;
		}

		public void setLocalName(String localName) {
			this.localName = localName;
		}

		public String getArtifactUri() {
			return artifactUri;
		}

		public void setArtifactUri(String artifactUri) {
			this.artifactUri = artifactUri;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}
	}

	/** Utility ResultSetExtractor for our custom SQL queries in this DAO */
	public static class ModelObjectAndLinksExtractor implements ResultSetExtractor<List<ModelObjectAndLinksRow>> {

		@Override
		public List<ModelObjectAndLinksRow> extractData(ResultSet rs) throws SQLException, DataAccessException {
			List<ModelObjectAndLinksRow> result = new ArrayList<ModelObjectAndLinksDAO.ModelObjectAndLinksRow>();
			ModelObjectAndLinksRow current = null;
			while (rs.next()) {
				String uid = rs.getString("uid"); // "mo" table column
				// A row starts a new object when it is the first row or its uid differs from the
				// previous row's; otherwise it adds to the current object. For example, uids a, a,
				// b give two objects: a with up to two links and b with up to one.
				if (current == null || !(current.getUid().equals(uid))) {
					// We're seeing a new custom row for the first time...
					current = new ModelObjectAndLinksRow();
					current.setUid(uid);
					// Object columns repeat on every joined row, so they are read only from the
					// first row of each group.
					current.setModelUid(rs.getLong("model_uid"));
					current.setName(rs.getString("name"));
					current.setMetaclassUid(rs.getLong("metaclass_uid"));
					current.setMetaclassName(rs.getString("mc_name"));
					current.setParentUid(rs.getString("parent_uid"));
					current.setLinks(rs.getString("links"));
					current.setOutgoing(rs.getString("outgoing"));
					current.setIncoming(rs.getString("incoming"));
					current.setJsonProps(rs.getString("props"));
					// re-initialize the list of LinkRows for this new ModelObject
					current.setLinkRows(new ArrayList<ModelObjectAndLinksDAO.LinkRow>());
					result.add(current);
				}

				String prefix = rs.getString("qname_ns_uri");
				// A null qname_ns_uri means the outer join found no link for this row. No LinkRow
				// is added, and an object without links keeps an empty list, never null.
				if (prefix != null) {
					LinkRow linkRow = new LinkRow();
					linkRow.setPrefix(prefix);
					linkRow.setLocalName(rs.getString("qname_local_part"));
					linkRow.setTitle(rs.getString("er_title"));
					// er_uri and er_title can still be null here when the link's ext_res row was
					// not joined.
					linkRow.setArtifactUri(rs.getString("er_uri"));
					current.getLinkRows().add(linkRow);
				}
			}
			// An empty result set gives an empty list.
			return result;
		}

	}
}
