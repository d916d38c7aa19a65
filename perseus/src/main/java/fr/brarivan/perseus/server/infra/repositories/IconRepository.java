/*
 * Keeps icon images in the icons table, keyed by their hash, using the generic CRUD support of
 * AbstractSinglePKRepository. Inserting a hash that is already present is skipped by an ON
 * CONFLICT clause, and updates throw. checkIcons tells a caller which hashes in a batch have no
 * stored icon yet.
 */
package fr.brarivan.perseus.server.infra.repositories;

import fr.brarivan.perseus.server.IIcon;
import fr.brarivan.perseus.server.common.infra.repositories.AbstractSinglePKRepository;
import fr.brarivan.perseus.server.infra.entities.Icon;
import fr.brarivan.perseus.server.repositories.IIconRepository;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class IconRepository extends AbstractSinglePKRepository<IIcon, String> implements IIconRepository {

    private static final int HASH = 1;
    private static final int DATA = 2;
    private static final int MIME_TYPE = 3;
    private static final int WIDTH = 4;
    private static final int HEIGHT = 5;

    private static final String[] COLUMNS = new String[] { "hash", "data", "mime_type", "width", "height" };

    private static final RowMapper<IIcon> ROW_MAPPER = new RowMapper<>() {
        @Override
        public Icon mapRow(ResultSet rs, int rowNum) throws SQLException {
            final Icon res = new Icon();
            res.setHash(rs.getString(HASH));
            res.setData(rs.getBytes(DATA));
            res.setMimeType(rs.getString(MIME_TYPE));
            // getInt returns 0 for a NULL width or height.
            res.setWidth(rs.getInt(WIDTH));
            res.setHeight(rs.getInt(HEIGHT));
            return res;
        }
    };

    public IconRepository(JdbcTemplate jdbcTemplate) {
        // HASH-1 = 0 selects "hash" as the key column.
        super(jdbcTemplate, "icons", COLUMNS, COLUMNS[HASH-1]);
    }

    /**
     * Returns the given hashes that have no row in icons. EXCEPT works on sets, so duplicates
     * collapse and order is not kept: for [a, b, b] with only a stored, the result is [b]. RTRIM
     * strips trailing blanks from stored hashes so they compare equal to the given strings.
     */
    public List<String> checkIcons(List<String> hashes) {
        // Skips the query entirely for an empty list.
        if (hashes.isEmpty()) {
            return Collections.emptyList();
        }
        // the hashes are bound as a single array parameter
        final String query = "SELECT v.val FROM unnest(?) v (val) EXCEPT SELECT RTRIM(hash) FROM icons";
        List<String> result = jdbcTemplate.query(query,
                (PreparedStatementSetter) ps -> ps.setArray(1, ps.getConnection().createArrayOf("VARCHAR", hashes.toArray())),
                (row, num) -> row.getString(1));
        return result;
    }
    
    @Override
    protected String getInsertSingleStatement() {
        // A duplicate hash makes the insert a no-op instead of a key violation.
        return super.getInsertSingleStatement() + " ON CONFLICT (hash) DO NOTHING";
    }

    @Override
    protected PreparedStatementSetter idClauseSetter(String hash) {
        return new ArgumentPreparedStatementSetter(new Object[] {hash});
    }

    @Override
    protected PreparedStatementSetter deleteSetter(IIcon entity) {
        return new ArgumentPreparedStatementSetter(new Object[] { entity.getHash() });
    }

    @Override
    protected PreparedStatementSetter insertSetter(IIcon entity) {
        return new ArgumentPreparedStatementSetter(new Object[] {
                entity.getHash(), entity.getData(), entity.getMimeType(), entity.getWidth(), entity.getHeight()
        });
    }

    @Override
    protected PreparedStatementSetter updateSetter(IIcon entity) {
        // Icons are never updated in place, so any update path of the base class throws here.
        throw new UnsupportedOperationException();
    }

    @Override
    protected PreparedStatementSetter idListClauseSetter(List<String> hashesList) {
        return new PreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps) throws SQLException {
                // All hashes go in as a single varchar[] at parameter 1.
                ps.setArray(1, ps.getConnection().createArrayOf("VARCHAR", hashesList.toArray()));
            }
        };
    }

    @Override
    protected RowMapper<IIcon> rowMapper() {
        return ROW_MAPPER;
    }
}
