/*
 * Stores and loads metamodel structural features, attributes and references, as rows of one table
 * told apart by a one-letter discriminator column. Reads go through a shared row mapper that picks
 * the concrete entity from the discriminator and then fills the common columns. Inserts are
 * dispatched through a visitor so each subtype binds its own values, in COLUMNS order, with nulls
 * in the other subtype's columns. The base class receives the table, the columns and the sequence
 * name; this class supplies the statement setters and the row mapper it asks for.
 */
package fr.brarivan.perseus.server.meta.infra.repositories;

import fr.brarivan.perseus.server.common.infra.repositories.AbstractSequencePKRepository;
import fr.brarivan.perseus.server.dto.PName;
import fr.brarivan.perseus.server.dto.RefName;
import fr.brarivan.perseus.server.meta.api.IMStructuralFeatureVisitor;
import fr.brarivan.perseus.server.meta.entities.IMAttribute;
import fr.brarivan.perseus.server.meta.entities.IMReference;
import fr.brarivan.perseus.server.meta.entities.IMStructuralFeature;
import fr.brarivan.perseus.server.meta.infra.entities.MAttribute;
import fr.brarivan.perseus.server.meta.infra.entities.MReference;
import fr.brarivan.perseus.server.meta.infra.entities.MStructuralFeature;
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
public class MStructuralFeatureRepository extends AbstractSequencePKRepository<IMStructuralFeature> implements IMStructuralFeatureRepository {

	/**
	 * JDBC column positions are 1-based, so each constant equals the index of its name in COLUMNS
	 * plus one; the insert visitor's value order follows the same sequence, so changing one means
	 * changing all three.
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

	/**
	 * Columns 14 to 17 belong to one subtype each: id is only meaningful for attributes, and the
	 * last three only for references.
	 */
	private static final int ATT_ID = 14;

	private static final int REF_IS_CONTAINMENT = 15;

	private static final int REF_IS_CONTAINER = 16;

	private static final int REF_OPPOSITE = 17;

	private static final String[] COLUMNS = {"uid", "discr", "name", "description", "mc_uid", "is_derived", "is_ordered",
			"is_unique", "is_many", "is_required", "lower_bound", "upper_bound", "type",
			"id", "is_containment", "is_container", "opposite"};

	/**
	 * Holds no state, so one static instance is shared by every query and by the base class
	 * through rowMapper().
	 */
	private static final RowMapper<IMStructuralFeature> ROW_MAPPER = new RowMapper<>() {
		@Override
		public MStructuralFeature mapRow(ResultSet rs, int rowNum) throws SQLException {
			// A null discriminator makes the string switch throw NullPointerException rather than
			// reach the default branch.
			String discr = rs.getString(DISCR);
			MStructuralFeature result;
			switch (discr) {
				case "A": {
					MAttribute att = new MAttribute();
					// JDBC getBoolean returns false for SQL NULL, so a missing flag reads as
					// false.
					att.setId(rs.getBoolean(ATT_ID));
					result = att;
					break;
				}
				case "R": {
					MReference ref = new MReference();
					ref.setContainment(rs.getBoolean(REF_IS_CONTAINMENT));
					ref.setContainer(rs.getBoolean(REF_IS_CONTAINER));
					// When opposite is NULL the setter is never called, so the reference keeps
					// whatever opposite its constructor gives it.
					Optional.ofNullable(rs.getString(REF_OPPOSITE))
							.ifPresent(opp -> ref.setOpposite(RefName.of(opp)));
					result = ref;
					break;
				}
				default:
					throw new SQLException(String.format("Unknown discriminant value %s", discr));
			}

			// Common columns are set after the subtype-specific ones because the concrete object
			// has to exist first; getLong and getInt turn NULL into 0.
			result.setUid(rs.getLong(UID));
			result.setName(rs.getString(NAME));
			result.setDescription(rs.getString(DESCRIPTION));
			result.setMetaclassUid(rs.getLong(MC_UID));
			result.setDerived(rs.getBoolean(IS_DERIVED));
			result.setOrdered(rs.getBoolean(IS_ORDERED));
			result.setUnique(rs.getBoolean(IS_UNIQUE));
			result.setMany(rs.getBoolean(IS_MANY));
			result.setRequired(rs.getBoolean(IS_REQUIRED));
			result.setLowerBound(rs.getInt(LOWER_BOUND));
			result.setUpperBound(rs.getInt(UPPER_BOUND));
			result.setType(PName.of(rs.getString(TYPE)));

			return result;
		}
	};

	/**
	 * Holds no state, so one instance serves every insert.
	 */
	private final MStructuralFeatureInsertPreparedStatementVisitor insertVisitor = new MStructuralFeatureInsertPreparedStatementVisitor();

	public MStructuralFeatureRepository(JdbcTemplate jdbcTemplate) {
		// Passes the table name, the column list, its first entry uid, and the sequence msf_seq to
		// the base class.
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
		// Updating a feature through this repository is rejected with
		// UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	@Override
	protected PreparedStatementSetter idListClauseSetter(List<Long> idList) {
		return new PreparedStatementSetter() {
			@Override
			public void setValues(PreparedStatement ps) throws SQLException {
				// The whole id list is bound as a single BIGINT array at parameter 1; an empty
				// list binds an empty array.
				ps.setArray(1, ps.getConnection().createArrayOf("BIGINT", idList.toArray()));
			}
		};
	}

	@Override
	protected RowMapper<IMStructuralFeature> rowMapper() {
		return ROW_MAPPER;
	}

	@Override
	public List<IMStructuralFeature> findAllByMetaclassId(long metaclassUid) {
		String sql = "SELECT uid, discr, name, description, mc_uid, is_derived, is_ordered, is_unique,\n"
				+ "    is_many, is_required, lower_bound, upper_bound, type,\n"
				+ "    id, is_containment, is_container, opposite\n"
				+ "FROM mstruct_feat sf\n"
				+ "WHERE sf.mc_uid = ?\n"
				+ "ORDER BY sf.name ASC\n";
		// Try-with-resources closes the stream, which releases the underlying result set and
		// connection; with no match the list is empty, and rows come sorted by name.
		try(Stream<IMStructuralFeature> s = jdbcTemplate.queryForStream(sql, ROW_MAPPER, metaclassUid)) {
			return s.toList();
		}
	}

	/**
	 * Turns an entity into the 17 insert values through double dispatch, so the discriminator
	 * written matches the concrete type and the mapper can read it back.
	 */
	private static final class MStructuralFeatureInsertPreparedStatementVisitor implements IMStructuralFeatureVisitor<PreparedStatementSetter> {
		@Override
		public PreparedStatementSetter visit(IMStructuralFeature sf) {
			return null;
		}

		@Override
		public PreparedStatementSetter visit(IMAttribute entity) {
			// Writes discriminator A and binds isId at position 14, leaving the three reference
			// columns null; getType() must not be null, or toString throws.
			return new ArgumentPreparedStatementSetter(new Object[] {
					entity.getUid(),
					"A",
					entity.getName(),
					entity.getDescription(),
					entity.getMetaclassUid(),
					entity.isDerived(),
					entity.isOrdered(),
					entity.isUnique(),
					entity.isMany(),
					entity.isRequired(),
					entity.getLowerBound(),
					entity.getUpperBound(),
					entity.getType().toString(),
					entity.isId(),
					null,
					null,
					null
			});
		}

		@Override
		public PreparedStatementSetter visit(IMReference entity) {
			// Writes discriminator R, leaves the attribute id column null, and stores the opposite
			// as its string form, or NULL when none is set.
			return new ArgumentPreparedStatementSetter(new Object[] {
					entity.getUid(),
					"R",
					entity.getName(),
					entity.getDescription(),
					entity.getMetaclassUid(),
					entity.isDerived(),
					entity.isOrdered(),
					entity.isUnique(),
					entity.isMany(),
					entity.isRequired(),
					entity.getLowerBound(),
					entity.getUpperBound(),
					entity.getType().toString(),
					null,
					entity.isContainment(),
					entity.isContainer(),
					Optional.ofNullable(entity.getOpposite()).map(RefName::toString).orElse(null)
			});
		}
	}
}
