/*
 * Persists external resources in the ext_res table through Spring's JdbcTemplate. It gives
 * AbstractSinglePKRepository the table, columns, uid key, row mapper and parameter setters for its
 * generic operations. A resource may point to an ext_configuration row through its configuration
 * column, and the finders split on that. Lookups by URI, by URI list and by model each come in a
 * variant for resources with no configuration and one limited to a configuration given by its URI.
 * Model lookups go through the mo_ext_res link table, and props are parsed into a Jackson tree on
 * read and sent as a jsonb PGobject on write.
 */
package fr.brarivan.perseus.server.infra.repositories;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.IExtResource;
import fr.brarivan.perseus.server.common.infra.repositories.AbstractSinglePKRepository;
import fr.brarivan.perseus.server.infra.entities.ExtResource;
import fr.brarivan.perseus.server.repositories.IExtResourceRepository;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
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
public class ExtResourceRepository extends AbstractSinglePKRepository<IExtResource, UUID> implements IExtResourceRepository {

    /**
     * These are 1-based positions in the SELECT list that ROW_MAPPER reads. Every query here lists
     * the seven columns in the same order as COLUMNS.
     */
    private static final int UID = 1;
    private static final int PROJECT_ID = 2;
    private static final int URI = 3;
    private static final int TITLE = 4;
    private static final int PROPS = 5;
    private static final int CONFIGURATION = 6;
    private static final int MISSING = 7;

    private static final String[] COLUMNS = new String[] { "uid", "project_id", "uri", "title", "props", "configuration", "missing" };

    /**
     * One static mapper serves every finder and rowMapper(). It has its own ObjectMapper for
     * parsing props, separate from the instance field om used for writing.
     */
    private static final RowMapper<IExtResource> ROW_MAPPER = new RowMapper<>() {
        private ObjectMapper om = new ObjectMapper();

        @Override
        public ExtResource mapRow(ResultSet rs, int rowNum) throws SQLException {
            ExtResource res = new ExtResource(false);
            res.setId(UUID.fromString(rs.getString(UID)));
            res.setProjectId(rs.getString(PROJECT_ID));
            res.setUri(rs.getString(URI));
            res.setTitle(rs.getString(TITLE));
            // A NULL props leaves the entity's props unset. Stored text that is not valid JSON
            // raises IllegalStateException and aborts the query.
            String props = rs.getString(PROPS);
            if (props != null) {
                try {
                    res.setProps(om.reader().readTree(props));
                } catch (JsonProcessingException e) {
                    throw new IllegalStateException(e);
                }
            }
            // A NULL configuration becomes a null id instead of reaching UUID.fromString. A
            // non-null value must be a UUID string.
            res.setConfigurationId(Optional.ofNullable(rs.getString(CONFIGURATION))
                    .map(UUID::fromString)
                    .orElse(null));
            // getBoolean returns false for SQL NULL, so a NULL missing reads as not missing.
            res.setMissing(rs.getBoolean(MISSING));
            return res;
        }
    };
        
    private ObjectMapper om = new ObjectMapper();

    public ExtResourceRepository(JdbcTemplate jdbcTemplate) {
        // The position constants are 1-based while the array is 0-based, so UID-1 = 0 picks "uid"
        // as the key column.
        super(jdbcTemplate, "ext_res", COLUMNS, COLUMNS[UID-1]);
    }

    @Override
    public Optional<IExtResource> findByProjectAndUriWithConfig(String projectId, String uri, String configurationUri) {
        // Filters on the configuration's URI, not its id. A resource matches only if its
        // configuration column points at an ext_configuration row with that URI. The IS NOT NULL
        // test is already implied by the EXISTS.
        final String sql = """
                SELECT uid, project_id, uri, title, props, configuration, missing FROM ext_res er
                WHERE er.project_id = ?
                AND er.uri = ?
                AND er.configuration IS NOT NULL
                AND EXISTS(
                    SELECT uid FROM ext_configuration c
                    WHERE c.uri = ?
                    AND c.uid = er.configuration)
                """;
        // The query has no ORDER BY, so if several rows match, an arbitrary one is returned. The
        // try block closes the stream and its open ResultSet.
        try (Stream<IExtResource> s = jdbcTemplate.queryForStream(sql, ROW_MAPPER, projectId, uri, configurationUri)) {
            return s.findFirst();
        }
    }
    
    @Override
    public Optional<IExtResource> findByProjectAndUriWithNoConfig(String projectId, String uri) {
        // Returns only resources without a configuration. A row with the same project and URI but
        // a configuration set is never returned here.
        final String sql = """
                SELECT uid, project_id, uri, title, props, configuration, missing FROM ext_res er
                WHERE er.project_id = ?
                AND er.uri = ?
                AND er.configuration IS NULL
                """;
        try (Stream<IExtResource> s = jdbcTemplate.queryForStream(sql, ROW_MAPPER, projectId, uri)) {
            return s.findFirst();
        }
    }

    @Override
    public Collection<IExtResource> findByProjectAndModelWithNoConfig(String projectId, long modelId) {
        // Returns every unconfigured resource of the project linked to the model through
        // mo_ext_res, or an empty list if there is none.
        final String sql = """
                SELECT uid, project_id, uri, title, props, configuration, missing FROM ext_res er
                WHERE er.project_id = ?
                AND er.configuration IS NULL
                AND EXISTS(
                    SELECT uid FROM mo_ext_res moer
                    WHERE moer.model_uid = ?
                    AND er.uid = moer.ext_res_id)
                """;
        try (Stream<IExtResource> s = jdbcTemplate.queryForStream(sql, ROW_MAPPER, projectId, modelId)) {
            return s.toList();
        }
    }

    @Override
    public Collection<IExtResource> findByProjectAndModelWithConfig(String projectId, long modelId, String configurationUri) {
        // Unlike the other WithConfig queries, there is no explicit IS NOT NULL here. A NULL
        // configuration can never equal c.uid, so the second EXISTS already excludes those rows.
        final String sql = """
                SELECT uid, project_id, uri, title, props, configuration, missing FROM ext_res er
                WHERE er.project_id = ?
                AND EXISTS(
                    SELECT uid FROM mo_ext_res moer
                    WHERE moer.model_uid = ?
                    AND er.uid = moer.ext_res_id)
                    AND EXISTS(
                        SELECT uid FROM ext_configuration c
                        WHERE c.uri = ?
                        AND c.uid = er.configuration)
                """;
        try (Stream<IExtResource> s = jdbcTemplate.queryForStream(sql, ROW_MAPPER, projectId, modelId, configurationUri)) {
            return s.toList();
        }
    }

    @Override
    public List<IExtResource> findByProjectAndUriListWithNoConfig(String projectId, Collection<String> uriList) {
        final String sql = """
                SELECT uid, project_id, uri, title, props, configuration, missing FROM ext_res er
                WHERE er.project_id = ?
                AND er.uri = ANY (?)
                AND er.configuration IS NULL
                """;
            try (Stream<IExtResource> s = jdbcTemplate.queryForStream(sql,
                ps -> {
                    ps.setObject(1, projectId);
                    // The URI collection is bound as one varchar[] matched with = ANY. An empty
                    // collection gives an empty array, which matches no row.
                    ps.setArray(2, ps.getConnection().createArrayOf("VARCHAR", uriList.toArray()));
                },
                ROW_MAPPER)) {
            return s.toList();
        }
    }
    
    @Override
    public List<IExtResource> findByProjectAndUriListWithConfig(String projectId, Collection<String> uriList, String configurationUri) {
        // Returns before touching the database when there is nothing to look up.
        if (uriList.isEmpty()) {
            return Collections.emptyList();
        }
        final String sql = """
                SELECT uid, project_id, uri, title, props, configuration, missing FROM ext_res er
                WHERE er.project_id = ?
                AND er.uri = ANY (?)
                AND er.configuration IS NOT NULL
                AND EXISTS(
                    SELECT uid FROM ext_configuration c
                    WHERE c.uri = ?
                    AND c.uid = er.configuration)
                """;
        // Parameters are bound by hand because the array has to be created from the open
        // connection. projectId goes in first, then the URIs as one varchar[], then the
        // configuration URI.
        try (Stream<IExtResource> s = jdbcTemplate.queryForStream(sql,
                ps -> {
                    ps.setObject(1, projectId);
                    ps.setArray(2, ps.getConnection().createArrayOf("VARCHAR", uriList.toArray()));
                    ps.setString(3, configurationUri);
                },
                ROW_MAPPER)) {
            return s.toList();
        }
    }

    /**
     * True when the project has at least one ext_res row, whatever its configuration. SELECT
     * EXISTS always yields exactly one row, so queryForObject gets a value.
     */
    public boolean exists(String projectId) {
        final String sql = """
                SELECT EXISTS(
                    SELECT uid FROM ext_res er
                    WHERE er.project_id = ?)
                """;
        return jdbcTemplate.queryForObject(sql, Boolean.class, projectId);
    }

    @Override
    protected PreparedStatementSetter idClauseSetter(UUID id) {
        return new ArgumentPreparedStatementSetter(new Object[] { id });
    }

    @Override
    protected PreparedStatementSetter deleteSetter(IExtResource entity) {
        return new ArgumentPreparedStatementSetter(new Object[] { entity.getId() });
    }

    @Override
    protected PreparedStatementSetter insertSetter(IExtResource entity) {
        // A null props is bound as SQL NULL. Otherwise it is serialised to JSON and wrapped in a
        // PGobject typed jsonb, and serialisation errors surface as IllegalStateException.
        PGobject props = null;
        if (entity.getProps() != null) {
            try {
                final String propsString = om.writeValueAsString(entity.getProps());
                props = new PGobject();
                props.setType("jsonb");
                props.setValue(propsString);
            } catch (JsonProcessingException | SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        // Values follow the COLUMNS order. A null configuration id is bound as NULL.
        return new ArgumentPreparedStatementSetter(new Object[] {
            entity.getId(), entity.getProjectId(), entity.getUri(), entity.getTitle(), props,
            entity.getConfigurationId(), entity.isMissing()
        });
    }

    @Override
    protected PreparedStatementSetter updateSetter(IExtResource entity) {
        PGobject props = null;
        if (entity.getProps() != null) {
            try {
                final String propsString = om.writeValueAsString(entity.getProps());
                props = new PGobject();
                props.setType("jsonb");
                props.setValue(propsString);
            } catch (JsonProcessingException | SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        // The id comes last, after the six data columns. The order must match the placeholders of
        // the update statement the base class builds.
        return new ArgumentPreparedStatementSetter(new Object[] {
            entity.getProjectId(), entity.getUri(), entity.getTitle(), props, entity.getConfigurationId(),
            entity.isMissing(), entity.getId()
        });
    }

    @Override
    protected PreparedStatementSetter idListClauseSetter(List<UUID> idList) {
        return new PreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps) throws SQLException {
                // All ids go in as a single uuid[] at parameter 1.
                ps.setArray(1, ps.getConnection().createArrayOf("UUID", idList.toArray()));
            }
        };
    }

    @Override
    protected RowMapper<IExtResource> rowMapper() {
        return ROW_MAPPER;
    }
}
