/*
 * Stores and loads external configuration records in the ext_configuration PostgreSQL table
 * through Spring's JdbcTemplate. It hands AbstractSinglePKRepository the table name, column list,
 * key column, row mapper and parameter setters that the base class's generic operations use. A
 * shared RowMapper turns rows into ExtConfiguration objects and parses the props column from JSON
 * text into a Jackson tree. On writes, props is serialised back to JSON and sent as a jsonb value.
 * Two extra lookups find a configuration by project and URI, or by model id through the
 * model_global_conf link table.
 */
package fr.brarivan.perseus.server.infra.repositories;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.IExtConfiguration;
import fr.brarivan.perseus.server.common.infra.repositories.AbstractSinglePKRepository;
import fr.brarivan.perseus.server.infra.entities.ExtConfiguration;
import fr.brarivan.perseus.server.repositories.IExtConfigurationRepository;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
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
public class ExtConfigurationRepository
        extends AbstractSinglePKRepository<IExtConfiguration, UUID>
        implements IExtConfigurationRepository {

    /**
     * These are 1-based JDBC column positions read by ROW_MAPPER. Any SELECT feeding the mapper
     * must list uid, project_id, uri, title and props in this order, as COLUMNS and both queries
     * here do.
     */
    private static final int UID = 1;
    private static final int PROJECT_ID = 2;
    private static final int URI = 3;
    private static final int TITLE = 4;
    private static final int PROPS = 5;

    private static final String[] COLUMNS = new String[] { "uid", "project_id", "uri", "title", "props" };

    /**
     * Every query in this class uses this one static mapper, and rowMapper() returns it too. It
     * keeps its own ObjectMapper, separate from the instance field om.
     */
    private static final RowMapper<IExtConfiguration> ROW_MAPPER = new RowMapper<>() {
        private ObjectMapper om = new ObjectMapper();

        @Override
        public ExtConfiguration mapRow(ResultSet rs, int rowNum) throws SQLException {
            final ExtConfiguration res = new ExtConfiguration(false);
            res.setId(UUID.fromString(rs.getString(UID)));
            res.setUri(rs.getString(URI));
            res.setProjectId(rs.getString(PROJECT_ID));
            res.setTitle(rs.getString(TITLE));
            // props may be NULL, in which case the entity's props is left unset. Text that is not
            // valid JSON raises IllegalStateException, which aborts the whole query.
            final String props = rs.getString(PROPS);
            if (props != null) {
                try {
                    res.setProps(om.reader().readTree(props));
                } catch (JsonProcessingException e) {
                    throw new IllegalStateException(e);
                }
            }
            return res;
        }
    };

    private ObjectMapper om;

    public ExtConfigurationRepository(JdbcTemplate jdbcTemplate) {
        // COLUMNS[0] is "uid", so the UUID id is the single primary-key column.
        super(jdbcTemplate, "ext_configuration", COLUMNS, COLUMNS[0]);
        this.om = new ObjectMapper();
    }

    @Override
    public Optional<IExtConfiguration> findByProjectAndUri(String projectId, String uri) {
        final String sql = "SELECT uid, project_id, uri, title, props FROM ext_configuration ec\n"
                + "WHERE ec.project_id = ? AND ec.uri = ?\n";
        // queryForStream keeps the ResultSet open until the stream is closed, hence the
        // try-with-resources. The query has no ORDER BY, so if several rows match, which one
        // findFirst returns is unspecified.
        try (Stream<IExtConfiguration> s = jdbcTemplate.queryForStream(sql, ROW_MAPPER, projectId, uri)) {
            return s.findFirst();
        }
    }

    @Override
    public Optional<IExtConfiguration> findByModelId(final long modelId) {
        // Matches the configuration referenced by any model_global_conf row for the given model. A
        // model with no such row yields an empty Optional.
        final String sql = "SELECT uid, project_id, uri, title, props FROM ext_configuration ec\n"
                + "WHERE EXISTS(\n"
                + "    SELECT model_uid FROM model_global_conf mgc\n"
                + "    WHERE mgc.configuration = ec.uid\n"
                + "    AND mgc.model_uid = ?)\n";
        try (Stream<IExtConfiguration> s = jdbcTemplate.queryForStream(sql, ROW_MAPPER, modelId)) {
            return s.findFirst();
        }
    }

    @Override
    protected PreparedStatementSetter idClauseSetter(UUID id) {
        return new ArgumentPreparedStatementSetter(new Object[] {id});
    }

    @Override
    protected PreparedStatementSetter deleteSetter(IExtConfiguration entity) {
        return new ArgumentPreparedStatementSetter(new Object[] {entity.getId()});
    }

    @Override
    protected PreparedStatementSetter insertSetter(IExtConfiguration entity) {
        // A null props is bound as SQL NULL. Otherwise the tree is written as JSON text inside a
        // PGobject typed jsonb, so the driver sends it as jsonb rather than as plain text.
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
        // Values follow the COLUMNS order, with uid first.
        return new ArgumentPreparedStatementSetter(new Object[] {entity.getId(), entity.getProjectId(),
                entity.getUri(), entity.getTitle(), props});
    }

    @Override
    protected PreparedStatementSetter updateSetter(IExtConfiguration entity) {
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
        // Here the id is bound last, after the four data columns. This order must match the
        // placeholder order of the update statement the base class builds.
        return new ArgumentPreparedStatementSetter(
                new Object[] {entity.getProjectId(), entity.getUri(), entity.getTitle(), props, entity.getId()});
    }

    @Override
    protected PreparedStatementSetter idListClauseSetter(List<UUID> idList) {
        return new PreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps) throws SQLException {
                // The whole id list is bound as one PostgreSQL uuid[] at parameter 1, so the
                // matching statement needs a single array placeholder however many ids there are.
                ps.setArray(1, ps.getConnection().createArrayOf("UUID", idList.toArray()));
            }
        };
    }

    @Override
    protected RowMapper<IExtConfiguration> rowMapper() {
        return ROW_MAPPER;
    }

}
