/*
 * Builds an SQL query from an OSLC where clause and runs it through the model-object DAO for one
 * project. The constructor fixes the settings, the clause and the DAO, rejecting null for any of
 * them. setNsURIsByPrefix may be called before getRelatedModelObjects to supply
 * prefix-to-namespace mappings; otherwise an empty map is used. getRelatedModelObjects walks the
 * clause with a new ToSQLOQWhereVisitor, hands the resulting query text and arguments to the DAO,
 * logs the row count, and returns the rows.
 */
package fr.brarivan.perseus.server.oslc.query.sql;

import fr.brarivan.oslc.query.where.OQCompoundTerm;
import fr.brarivan.perseus.server.infra.util.ModelObjectAndLinksDAO;
import fr.brarivan.perseus.server.oslc.configuration.OslcProperties;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;

/*
 * Translates an OSLC where clause into an SQL query and runs it against the model objects of a project.
 */
public class OslcQueryProcessor {

    private static final Logger LOG = LoggerFactory.getLogger(OslcQueryProcessor.class);

    private final OQCompoundTerm whereClause;
    private final OslcProperties oslcProperties;
    private final ModelObjectAndLinksDAO molDao;
    /**
     * Defaults to an empty map so that a processor never given prefixes can still build a visitor;
     * the setter replaces the map rather than merging into it.
     */
    private Map<String, String> nsURIsByPrefix = Collections.emptyMap();

    public OslcQueryProcessor(OslcProperties oslcProperties, OQCompoundTerm whereClause, ModelObjectAndLinksDAO molDao) {
        this.oslcProperties = Objects.requireNonNull(oslcProperties);
        this.whereClause = Objects.requireNonNull(whereClause);
        this.molDao = Objects.requireNonNull(molDao);
    }

    public void setNsURIsByPrefix(Map<String, String> prefixes) {
        nsURIsByPrefix = Objects.requireNonNull(prefixes);
    }

    public List<ModelObjectAndLinksDAO.ModelObjectAndLinksRow> getRelatedModelObjects(String projectId) {

        ToSQLOQWhereVisitor v = new ToSQLOQWhereVisitor(oslcProperties, projectId, nsURIsByPrefix);
        whereClause.accept(v);

        // The query text and arguments are read only after accept returns, because the visitor
        // builds them while it walks the clause.
        List<ModelObjectAndLinksDAO.ModelObjectAndLinksRow> rows = this.molDao.query(v.getSqlQuery(), v.getArguments());

        // The guard skips the string formatting and the security-context lookup when info logging
        // is off.
        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - OSLC Query in project %s Found %d results.",
                SecurityContextHolder.getContext().getAuthentication().getName(),
                projectId,
                rows.size()));
        }

        return rows;
    }
}
