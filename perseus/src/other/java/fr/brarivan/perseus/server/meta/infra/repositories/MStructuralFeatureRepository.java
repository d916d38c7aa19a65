/*
 * Persists attributes and references in one table, told apart by discriminator "A" or "R". Columns
 * that apply to only one kind are left NULL for the other. The row mapper builds the subtype from
 * the discriminator and then fills the shared fields. Inserts are built by a visitor chosen
 * through each feature's accept call, and updates are refused. Queries must list the seventeen
 * columns in COLUMNS order, since the mapper reads them by position.
 */
package fr.brarivan.perseus.server.meta.infra.repositories;

import fr.brarivan.perseus.server.common.infra.repositories.AbstractSequencePKRepository;
import fr.brarivan.perseus.server.dto.PName;
import fr.brarivan.perseus.server.dto.RefName;
import fr.brarivan.perseus.server.meta.api.IMStructuralFeatureVisitor;
import fr.brarivan.perseus.server.meta.entities.IMAttribute;
import fr.brarivan.perseus.server.meta.entities.IMReference;
import fr.brarivan.perseus.server.meta.entities.IMStructuralFeature;
import fr.brarivan.perseus.server.meta.infra.entities.AbstractMStructuralFeature;
import fr.brarivan.perseus.server.meta.infra.entities.MAttribute;
import fr.brarivan.perseus.server.meta.infra.entities.MReference;
import fr.brarivan.perseus.server.meta.repositories.IMStructuralFeatureRepository;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class MStructuralFeatureRepository extends AbstractSequencePKRepository<IMStructuralFeature>
	implements IMStructuralFeatureRepository {

    /**
     * These 1-based positions follow COLUMNS; both the row mapper and the insert visitor's value
     * arrays depend on this order.
     */
    private static final int UID = 1;

    private static final int DISCR = 2;

    private static final int NAME = 3;

    private static final int DESCRIPTION = 4;

    private static final int MC_UID = 5;

    private static final int IS_DERIVED = 6;

    private static final int IS_ORDERED = 7;

    private static final int IS_UNIQUE = 8;

    private static final int IS_MANY = 9;

    private static final int IS_REQUIRED = 10;

    private static final int LOWER_BOUND = 11;

    private static final int UPPER_BOUND = 12;

    private static final int TYPE = 13;

    private static final int ATT_ID = 14;

    private static final int REF_IS_CONTAINMENT = 15;

    private static final int REF_IS_CONTAINER = 16;

    private static final int REF_OPPOSITE = 17;

    /**
     * ATT_ID matches the column "id", and REF_OPPOSITE matches "opposite".
     */
    private static final String[] COLUMNS = new String[] { "uid", "discr", "name", "description", "mc_uid",
	"is_derived", "is_ordered", "is_unique", "is_many", "is_required", "lower_bound", "upper_bound", "type",
	"id", "is_containment", "is_container", "opposite", };

    private static final RowMapper<IMStructuralFeature> ROW_MAPPER = new RowMapper<IMStructuralFeature>() {
	@Override
	public AbstractMStructuralFeature mapRow(ResultSet rs, int rowNum) throws SQLException {
	    // Kind-specific fields are set inside the switch; the shared ones are set once for both
	    // kinds after it.
	    final String discr = rs.getString(DISCR);

	    final AbstractMStructuralFeature result;
	    switch (discr) {
		case "A":
		    MAttribute att = new MAttribute();
		    att.setId(rs.getBoolean(ATT_ID));
		    result = att;
		    break;
		case "R":
		    MReference ref = new MReference();
		    ref.setContainment(rs.getBoolean(REF_IS_CONTAINMENT));
		    ref.setContainer(rs.getBoolean(REF_IS_CONTAINER));
		    // A NULL opposite leaves the reference without one, so RefName.of is never called with
		    // null.
		    Optional.ofNullable(rs.getString(REF_OPPOSITE))
			    .ifPresent(opp -> ref.setOpposite(RefName.of(opp)));
		    result = ref;
		    break;
		default:
		    throw new SQLException(String.format("Unknown discriminant value %s", discr));
	    }
	    result.setUid(rs.getLong(UID));
	    result.setName(rs.getString(NAME));
	    result.setDescription(rs.getString(DESCRIPTION));
	    result.setMetaclassUid(rs.getLong(MC_UID));
	    result.setDerived(rs.getBoolean(IS_DERIVED));
	    result.setOrdered(rs.getBoolean(IS_ORDERED));
	    result.setUnique(rs.getBoolean(IS_UNIQUE));
	    result.setMany(rs.getBoolean(IS_MANY));
	    result.setRequired(rs.getBoolean(IS_REQUIRED));
	    // getInt returns 0 for SQL NULL, so a missing bound reads as 0.
	    result.setLowerBound(rs.getInt(LOWER_BOUND));
	    result.setUpperBound(rs.getInt(UPPER_BOUND));
	    // The type column holds the text written by the insert visitor's getType().toString(), and
	    // PName.of parses it back.
	    result.setType(PName.of(rs.getString(TYPE)));

	    return result;
	}
    };

    private final MStructuralFeatureInsertPreparedStatementVisitor insertVisitor = new MStructuralFeatureInsertPreparedStatementVisitor();

    public MStructuralFeatureRepository(JdbcTemplate jdbcTemplate) {
	// Hands the base class the table "mstruct_feat", the columns, "uid" as the key and the
	// sequence "msf_seq".
	super(jdbcTemplate, "mstruct_feat", COLUMNS, COLUMNS[0], "msf_seq");
    }

    @Override
    protected PreparedStatementSetter idClauseSetter(Long id) {
	return new ArgumentPreparedStatementSetter(new Object[] { id });
    }

    @Override
    protected PreparedStatementSetter deleteSetter(IMStructuralFeature entity) {
	return new ArgumentPreparedStatementSetter(new Object[] { entity.getUid() });
    }

    @Override
    protected PreparedStatementSetter insertSetter(IMStructuralFeature entity) {
	return entity.accept(insertVisitor);
    }

    @Override
    protected PreparedStatementSetter updateSetter(IMStructuralFeature entity) {
	// We don't support updates
	throw new UnsupportedOperationException();
    }

    /**
     * Binds the list as one BIGINT array to placeholder 1, for clauses of the form uid = ANY(?).
     */
    protected PreparedStatementSetter idListClauseSetter(List<Long> idList) {
	return new PreparedStatementSetter() {
	    @Override
	    public void setValues(PreparedStatement ps) throws SQLException {
		ps.setArray(1, ps.getConnection().createArrayOf("BIGINT", idList.toArray()));
	    }
	};
    }

    protected RowMapper<IMStructuralFeature> rowMapper() {
	return ROW_MAPPER;
    }

    /**
     * Binds all seventeen columns in COLUMNS order for each feature kind.
     */
    private static final class MStructuralFeatureInsertPreparedStatementVisitor
	    implements IMStructuralFeatureVisitor<PreparedStatementSetter> {
	@SuppressWarnings("unused")
	@Override
	public PreparedStatementSetter visit(IMStructuralFeature sf) {
	    // This should never be called
	    return null;
	}

	@Override
	public PreparedStatementSetter visit(IMAttribute entity) {
	    // An attribute sets the id flag at position 14 and leaves the three reference columns
	    // NULL. getType() must not be null here, because toString is called on it.
	    return new ArgumentPreparedStatementSetter(new Object[] { entity.getUid(), "A", entity.getName(),
		    entity.getDescription(), entity.getMetaclassUid(), entity.isDerived(), entity.isOrdered(),
		    entity.isUnique(), entity.isMany(), entity.isRequired(), entity.getLowerBound(),
		    entity.getUpperBound(), entity.getType().toString(), entity.isId(), null, null, null, });
	}

	@Override
	public PreparedStatementSetter visit(IMReference entity) {
	    // A reference leaves column 14 NULL. An absent opposite is stored as NULL, otherwise as
	    // its string form.
	    return new ArgumentPreparedStatementSetter(new Object[] { entity.getUid(), "R", entity.getName(),
		    entity.getDescription(), entity.getMetaclassUid(), entity.isDerived(), entity.isOrdered(),
		    entity.isUnique(), entity.isMany(), entity.isRequired(), entity.getLowerBound(),
		    entity.getUpperBound(), entity.getType().toString(), null, entity.isContainment(),
		    entity.isContainer(),
		    Optional.ofNullable(entity.getOpposite()).map(RefName::toString).orElse(null), });
	}
    }

    /**
     * Returns all features of one metaclass, sorted by name. Closing the stream releases the
     * result set.
     */
    public List<IMStructuralFeature> findAllByMetaclassId(long metaclassUid) {
	final String sql = "SELECT uid, discr, name, description, mc_uid, is_derived, is_ordered, is_unique,\n"
		+ "    is_many, is_required, lower_bound, upper_bound, type,\n"
		+ "    id, is_containment, is_container, opposite\n" + "FROM mstruct_feat sf\n"
		+ "WHERE sf.mc_uid = ?\n" + "ORDER BY sf.name ASC\n";
	try (final Stream<IMStructuralFeature> s = this.jdbcTemplate.queryForStream(sql, ROW_MAPPER, metaclassUid)) {
	    return s.toList();
	}
    }

}
