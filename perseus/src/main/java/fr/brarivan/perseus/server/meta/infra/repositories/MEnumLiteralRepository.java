/*
 * JDBC persistence for enumeration literals in table menum_literal, where each row ties an integer
 * value and its literal text to the uid of the owning enumeration. Generic create, read and delete
 * come from AbstractSequencePKRepository through the setter hooks, configured with key column uid
 * and sequence mel_seq. Updates are rejected, and findAllByEnumId lists the literals of one
 * enumeration.
 */
package fr.brarivan.perseus.server.meta.infra.repositories;

import fr.brarivan.perseus.server.common.infra.repositories.AbstractSequencePKRepository;
import fr.brarivan.perseus.server.meta.entities.IMEnumLiteral;
import fr.brarivan.perseus.server.meta.infra.entities.MEnumLiteral;
import fr.brarivan.perseus.server.meta.repositories.IMEnumLiteralRepository;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Stream;

import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class MEnumLiteralRepository extends AbstractSequencePKRepository<IMEnumLiteral> implements IMEnumLiteralRepository {

    /**
     * 1-based positions shared by the row mapper and the insert setter, matching COLUMNS and the
     * SELECT list in findAllByEnumId.
     */
    private static final int UID = 1;

    private static final int ME_UID = 2;

    private static final int VALUE = 3;

    private static final int LITERAL = 4;

    @SuppressWarnings({ "PMD.AvoidFieldNameMatchingMethodName" })
    private static final String[] COLUMNS = { "uid", "me_uid", "value", "literal" };

    @SuppressWarnings({ "PMD.AvoidFieldNameMatchingMethodName" })
    private static final RowMapper<IMEnumLiteral> ROW_MAPPER = new RowMapper<>() {
        @Override
        public MEnumLiteral mapRow(ResultSet rs, int rowNum) throws SQLException {
            MEnumLiteral literal = new MEnumLiteral();
            literal.setUid(rs.getLong(UID));
            literal.setMenumUid(rs.getLong(ME_UID));
            // getInt returns 0 for a SQL NULL, so a missing value can't be told apart from 0.
            literal.setValue(rs.getInt(VALUE));
            literal.setLiteral(rs.getString(LITERAL));
            return literal;
        }
    };

    public MEnumLiteralRepository(JdbcTemplate jdbcTemplate) {
        super(jdbcTemplate, "menum_literal", COLUMNS, COLUMNS[0], "mel_seq");
    }

    @Override
    protected PreparedStatementSetter idClauseSetter(Long id) {
        return new ArgumentPreparedStatementSetter(new Object[] { id });
    }

    @Override
    protected PreparedStatementSetter deleteSetter(IMEnumLiteral entity) {
        return new ArgumentPreparedStatementSetter(new Object[] { entity.getUid() });
    }

    @Override
    protected PreparedStatementSetter insertSetter(IMEnumLiteral entity) {
        // Binds the four columns in COLUMNS order, with the uid first.
        return new ArgumentPreparedStatementSetter(new Object[] { entity.getUid(), entity.getMenumUid(), entity.getValue(), entity.getLiteral() });
    }

    @Override
    protected PreparedStatementSetter updateSetter(IMEnumLiteral entity) {
        // Any update attempted through the base repository fails here with
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    protected PreparedStatementSetter idListClauseSetter(List<Long> idList) {
        return new PreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps) throws SQLException {
                // Binds the whole id list as one BIGINT array at position 1, so a single
                // placeholder serves a list of any length.
                ps.setArray(1, ps.getConnection().createArrayOf("BIGINT", idList.toArray()));
            }
        };
    }

    @Override
    protected RowMapper<IMEnumLiteral> rowMapper() {
        return ROW_MAPPER;
    }

    /**
     * Returns the literals of one enumeration in an order the query does not fix; an enumeration
     * with no literals gives an empty list. The try-with-resources block closes the stream after
     * toList, which releases the connection.
     */
    @Override
    public List<IMEnumLiteral> findAllByEnumId(Long enumId) {
        // @formatter:off
        String sql =
              "SELECT uid, me_uid, value, literal\n"
               + "FROM menum_literal el\n"
               + "WHERE el.me_uid = ?\n";
        // @formatter:on
        try (Stream<IMEnumLiteral> s = jdbcTemplate.queryForStream(sql, ROW_MAPPER, new Object[] { enumId })) {
            return s.toList();
        }
    }

}
