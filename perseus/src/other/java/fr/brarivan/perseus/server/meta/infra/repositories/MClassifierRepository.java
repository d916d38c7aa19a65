/*
 * Persists the three classifier kinds (metaclasses, data types and enums) in one table, told apart
 * by a one-letter discriminator column holding C, D or E. Reads go through a single row mapper
 * that picks the entity class from that column. Writes go through two visitors, chosen by each
 * entity's accept call, that bind a kind-specific set of values. Metaclass superclass names are
 * stored as a JSON array in a jsonb column, written and parsed with Jackson. Every query below
 * selects the nine columns in COLUMNS order, because the mapper reads them by position.
 */
package fr.brarivan.perseus.server.meta.infra.repositories;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.common.infra.repositories.AbstractSequencePKRepository;
import fr.brarivan.perseus.server.dto.PName;
import fr.brarivan.perseus.server.meta.api.IMClassifierVisitor;
import fr.brarivan.perseus.server.meta.entities.IMClassifier;
import fr.brarivan.perseus.server.meta.entities.IMDataType;
import fr.brarivan.perseus.server.meta.entities.IMEnum;
import fr.brarivan.perseus.server.meta.entities.IMetaclass;
import fr.brarivan.perseus.server.meta.infra.entities.AbstractMClassifier;
import fr.brarivan.perseus.server.meta.infra.entities.MDataType;
import fr.brarivan.perseus.server.meta.infra.entities.MEnum;
import fr.brarivan.perseus.server.meta.infra.entities.Metaclass;
import fr.brarivan.perseus.server.meta.repositories.IMClassifierRepository;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.postgresql.util.PGobject;
import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class MClassifierRepository extends AbstractSequencePKRepository<IMClassifier> implements IMClassifierRepository {

	/**
	 * Column positions are 1-based as in JDBC and are shared by the row mapper and the insert
	 * visitor. They must follow the order of COLUMNS and of every SELECT list below.
	 */
	private static final int UID = 1;

	private static final int DISCR = 2;

	private static final int NAME = 3;

	private static final int DESCRIPTION = 4;

	private static final int MM_UID = 5;

	private static final int SERIALIZABLE = 6;

	private static final int ABSTRACT = 7;

	private static final int INTERFACE = 8;

	private static final int SUPER_CLASSES = 9;

	/**
	 * Given to the base class as the column list; its first entry, "uid", is also passed as the
	 * key column.
	 */
	private static final String[] COLUMNS = { "uid", "discr", "name", "description", "mm_uid", "serializable",
			"abstract", "interface", "super_classes" };

	/**
	 * Built once and shared by all queries; it keeps no state between rows.
	 */
	private static final RowMapper<IMClassifier> ROW_MAPPER = new RowMapper<IMClassifier>() {
		@Override
		public AbstractMClassifier mapRow(ResultSet rs, int rowNum) throws SQLException {
			// The discriminator decides which entity is built and which kind-specific columns are
			// read. The other columns are ignored, for example serializable on a "C" row.
			final String discr = rs.getString(DISCR);

			switch (discr) {
			case "C": {
				final Metaclass mc = new Metaclass();
				mc.setUid(rs.getLong(UID));
				mc.setName(rs.getString(NAME));
				mc.setDescription(rs.getString(DESCRIPTION));
				mc.setMetamodelUid(rs.getLong(MM_UID));
				mc.setAbstract(rs.getBoolean(ABSTRACT));
				mc.setInterface(rs.getBoolean(INTERFACE));

				// With the PostgreSQL driver a jsonb value comes back as a PGobject. A SQL NULL
				// leaves superClasses unset, and the getter then yields an empty list.
				final PGobject pgo = (PGobject) rs.getObject(SUPER_CLASSES);
				if (pgo != null) {
					final ObjectMapper om = new ObjectMapper();
					final List<PName> value;
					try {
						value = om.readValue(pgo.getValue(), new TypeReference<List<PName>>() {
						});
					} catch (final JsonProcessingException e) {
						// Wrapping keeps the mapper within the SQLException signature of
						// RowMapper.
						throw new SQLException(e);
					}
					mc.setSuperClasses(value);
				}

				return mc;
			}
			// Data types and enums are read the same way; their abstract, interface and
			// super_classes columns are not read.
			case "D": {
				final MDataType dt = new MDataType();
				dt.setUid(rs.getLong(UID));
				dt.setName(rs.getString(NAME));
				dt.setDescription(rs.getString(DESCRIPTION));
				dt.setMetamodelUid(rs.getLong(MM_UID));
				dt.setSerializable(rs.getBoolean(SERIALIZABLE));

				return dt;
			}
			case "E": {
				final MEnum menum = new MEnum();
				menum.setUid(rs.getLong(UID));
				menum.setName(rs.getString(NAME));
				menum.setDescription(rs.getString(DESCRIPTION));
				menum.setMetamodelUid(rs.getLong(MM_UID));
				menum.setSerializable(rs.getBoolean(SERIALIZABLE));

				return menum;
			}
			default: {
				// A row with any other discriminator stops the mapping with an SQLException
				// instead of returning a partial entity.
				throw new SQLException(String.format("Unknown discriminant value %s", discr));
			}
			}
		}
	};

	/**
	 * Neither visitor keeps state, so one of each is reused for every statement.
	 */
	private final MClassifierInsertPreparedStatementVisitor insertVisitor = new MClassifierInsertPreparedStatementVisitor();

	private final MClassifierUpdatePreparedStatementVisitor updateVisitor = new MClassifierUpdatePreparedStatementVisitor();

	public MClassifierRepository(JdbcTemplate jdbcTemplate) {
		// Hands the base class the table "mclassifier", the column list, "uid" as the key column
		// and the sequence name "mc_seq".
		super(jdbcTemplate, "mclassifier", COLUMNS, COLUMNS[0], "mc_seq");
	}

	@Override
	protected PreparedStatementSetter idClauseSetter(Long id) {
		return new ArgumentPreparedStatementSetter(new Object[] { id });
	}

	@Override
	protected PreparedStatementSetter deleteSetter(IMClassifier entity) {
		return new ArgumentPreparedStatementSetter(new Object[] { entity.getUid() });
	}

	@Override
	protected PreparedStatementSetter insertSetter(IMClassifier entity) {
		// Double dispatch: accept calls the visit overload for the entity's concrete kind, and
		// that overload returns a setter holding that kind's values.
		return entity.accept(insertVisitor);
	}

	@Override
	protected PreparedStatementSetter updateSetter(IMClassifier entity) {
		return entity.accept(updateVisitor);
	}

	/**
	 * Binds the whole list as one BIGINT array to placeholder 1, for clauses of the form uid =
	 * ANY(?). For example, [3, 7] becomes the array {3,7}.
	 */
	protected PreparedStatementSetter idListClauseSetter(List<Long> idList) {
		return new PreparedStatementSetter() {
			@Override
			public void setValues(PreparedStatement ps) throws SQLException {
				ps.setArray(1, ps.getConnection().createArrayOf("BIGINT", idList.toArray()));
			}
		};
	}

	protected RowMapper<IMClassifier> rowMapper() {
		return ROW_MAPPER;
	}

	/**
	 * Builds setters for the nine insert parameters in COLUMNS order, leaving as NULL the columns
	 * that do not apply to a kind.
	 */
	private static final class MClassifierInsertPreparedStatementVisitor implements IMClassifierVisitor<PreparedStatementSetter> {
		@Override
		public PreparedStatementSetter visit(IMClassifier classifier) {
			// This should never be called
			return null;
		}

		@Override
		public PreparedStatementSetter visit(IMetaclass entity) {
			return new PreparedStatementSetter() {
				@Override
				public void setValues(PreparedStatement ps) throws SQLException {
					ps.setLong(UID, entity.getUid());
					ps.setString(DISCR, "C");
					ps.setString(NAME, entity.getName());
					ps.setString(DESCRIPTION, entity.getDescription());
					ps.setLong(MM_UID, entity.getMetamodelUid());
					// Serializable belongs to data types and enums only, so metaclass rows store
					// NULL there.
					ps.setObject(SERIALIZABLE, null);
					ps.setBoolean(ABSTRACT, entity.isAbstract());
					ps.setBoolean(INTERFACE, entity.isInterface());
					// A null list is stored as SQL NULL, while an empty list is written as the
					// JSON array [].
					final List<PName> superClasses = entity.getSuperClasses();
					if (superClasses != null) {
						final PGobject superClassesObj = new PGobject();
						// Declaring the type as jsonb lets PostgreSQL take the string as JSON
						// rather than as plain text.
						superClassesObj.setType("jsonb");
						try {
							superClassesObj.setValue(new ObjectMapper().writeValueAsString(superClasses));
						} catch (final JsonProcessingException e) {
							throw new SQLException(e);
						}
						ps.setObject(SUPER_CLASSES, superClassesObj);
					} else {
						ps.setObject(SUPER_CLASSES, null);
					}
				}
			};
		}

		@Override
		public PreparedStatementSetter visit(IMDataType entity) {
			// Nine values in COLUMNS order. The last three (abstract, interface and super_classes)
			// are NULL for data types.
			return new ArgumentPreparedStatementSetter(new Object[] { entity.getUid(), "D", entity.getName(),
					entity.getDescription(), entity.getMetamodelUid(), entity.isSerializable(), null, null, null });
		}

		@Override
		public PreparedStatementSetter visit(IMEnum entity) {
			// Same layout as a data type, with discriminator "E".
			return new ArgumentPreparedStatementSetter(new Object[] { entity.getUid(), "E", entity.getName(),
					entity.getDescription(), entity.getMetamodelUid(), entity.isSerializable(), null, null, null });
		}
	}

	/**
	 * Builds setters for an update whose parameters are the eight non-key columns in COLUMNS order
	 * followed by the uid. Each position is therefore one less than in the insert, and uid moves
	 * from position 1 to 9.
	 */
	private static final class MClassifierUpdatePreparedStatementVisitor implements IMClassifierVisitor<PreparedStatementSetter> {
		@Override
		public PreparedStatementSetter visit(IMClassifier classifier) {
			// This should never be called
			return null;
		}

		@Override
		public PreparedStatementSetter visit(IMetaclass entity) {
			return new PreparedStatementSetter() {
				@Override
				public void setValues(PreparedStatement ps) throws SQLException {
					// The uid is not updated, it goes last in the WHERE clause
					ps.setString(1, "C");
					ps.setString(2, entity.getName());
					ps.setString(3, entity.getDescription());
					ps.setLong(4, entity.getMetamodelUid());
					ps.setObject(5, null);
					ps.setBoolean(6, entity.isAbstract());
					ps.setBoolean(7, entity.isInterface());
					final List<PName> superClasses = entity.getSuperClasses();
					if (superClasses != null) {
						final PGobject superClassesObj = new PGobject();
						superClassesObj.setType("jsonb");
						try {
							superClassesObj.setValue(new ObjectMapper().writeValueAsString(superClasses));
						} catch (final JsonProcessingException e) {
							throw new SQLException(e);
						}
						ps.setObject(8, superClassesObj);
					} else {
						ps.setObject(8, null);
					}

					ps.setLong(9, entity.getUid());
				}
			};
		}

		@Override
		public PreparedStatementSetter visit(IMDataType entity) {
			// Same shift as the metaclass case: discriminator at 1, serializable at 5, three
			// NULLs, then uid at 9.
			return new ArgumentPreparedStatementSetter(new Object[] { "D", entity.getName(), entity.getDescription(),
					entity.getMetamodelUid(), entity.isSerializable(), null, null, null, entity.getUid() });
		}

		@Override
		public PreparedStatementSetter visit(IMEnum entity) {
			return new ArgumentPreparedStatementSetter(new Object[] { "E", entity.getName(), entity.getDescription(),
					entity.getMetamodelUid(), entity.isSerializable(), null, null, null, entity.getUid() });
		}
	}

	/**
	 * Returns every classifier kind of one metamodel, sorted by name. Try-with-resources closes
	 * the stream, which releases the underlying result set and connection.
	 */
	public List<IMClassifier> findAllByMetamodelUid(long metamodelUid) {
		final String sql = "SELECT uid, discr, name, description, mm_uid, serializable, abstract, interface, super_classes\n"
				+ "FROM mclassifier mc\n" + "WHERE mc.mm_uid = ?\n" + "ORDER BY mc.name ASC\n";
		try (final Stream<IMClassifier> s = this.jdbcTemplate.queryForStream(sql, ROW_MAPPER, metamodelUid)) {
			return s.toList();
		}
	}

	/**
	 * The discriminator, abstract and interface filters mean every mapped row is a Metaclass, so
	 * the cast below holds. The pattern is matched against the metamodel's ns_uri using the given
	 * escape character; for example, with escape '!' the pattern 'x!_%' matches a literal
	 * underscore after x.
	 */
	public List<IMetaclass> findNonAbstractMetaclassesByMetamodelPattern(String metamodelPattern, char escape) {
		final String sql = "SELECT uid, discr, name, description, mm_uid, serializable, abstract, interface, super_classes\n"
				+ "FROM mclassifier mc\n" + "WHERE mc.discr = 'C'\n" + "AND mc.abstract = FALSE\n"
				+ "AND mc.interface = FALSE\n" + "AND EXISTS(\n" + "    SELECT mm.uid FROM metamodel mm\n"
				+ "    WHERE mm.uid = mc.mm_uid\n" + "    AND mm.ns_uri LIKE ? ESCAPE ?)\n";
		try (final Stream<IMClassifier> s = this.jdbcTemplate.queryForStream(sql, ROW_MAPPER, metamodelPattern,
				escape)) {
			return s.map(IMetaclass.class::cast).toList();
		}
	}

	public List<IMetaclass> findMetaclassesByPattern(String metamodelPattern, char escape,
			Collection<String> metaclassNames) {
		final String sql = "SELECT uid, discr, name, description, mm_uid, serializable, abstract, interface, super_classes\n"
				+ "FROM mclassifier mc\n" + "WHERE mc.discr = 'C'\n" + "AND mc.name = ANY (?)\n" + "AND EXISTS(\n"
				+ "    SELECT mm.uid FROM metamodel mm\n" + "    WHERE mm.uid = mc.mm_uid\n"
				+ "    AND mm.ns_uri LIKE ? ESCAPE ?)\n";
		// A custom setter is needed because the names must be bound as a VARCHAR array for ANY.
		// Parameters follow the placeholders in order: names, pattern, then the escape char as a
		// one-character string.
		try (final Stream<IMClassifier> s = this.jdbcTemplate.queryForStream(sql, ps -> {
			// An empty collection binds an empty array, which matches no row.
			ps.setArray(1, ps.getConnection().createArrayOf("VARCHAR", metaclassNames.toArray()));
			ps.setString(2, metamodelPattern);
			ps.setString(3, String.valueOf(escape));
		}, ROW_MAPPER)) {
			return s.map(IMetaclass.class::cast).toList();
		}
	}

	/**
	 * Matches any classifier kind by name within metamodels that have the given hash. If several
	 * rows match, findFirst returns whichever comes first, since the query has no ORDER BY.
	 */
	public Optional<IMClassifier> findByNameAndHash(final String name, final String hash) {
		final String sql = "SELECT uid, discr, name, description, mm_uid, serializable, abstract, interface, super_classes\n"
				+ "FROM mclassifier mc\n" + "WHERE mc.name = ?\n" + "AND EXISTS(\n"
				+ "    SELECT mm.uid FROM metamodel mm\n" + "    WHERE mm.uid = mc.mm_uid\n"
				+ "    AND mm.hash = ?)\n";
		try (final Stream<IMClassifier> s = this.jdbcTemplate.queryForStream(sql, ROW_MAPPER, name, hash)) {
			return s.findFirst();
		}
	}

	/**
	 * Same lookup restricted to discriminator 'C', which makes the cast hold.
	 */
	public Optional<IMetaclass> findMetaclassByNameAndHash(final String name, final String hash) {
		final String sql = "SELECT uid, discr, name, description, mm_uid, serializable, abstract, interface, super_classes\n"
				+ "FROM mclassifier mc\n" + "WHERE mc.discr = 'C'\n" + "AND mc.name = ?\n" + "AND EXISTS(\n"
				+ "    SELECT mm.uid FROM metamodel mm\n" + "    WHERE mm.uid = mc.mm_uid\n"
				+ "    AND mm.hash = ?)\n";
		try (final Stream<IMClassifier> s = this.jdbcTemplate.queryForStream(sql, ROW_MAPPER, name, hash)) {
			return s.map(IMetaclass.class::cast).findFirst();
		}
	}

	/**
	 * Filters on the metamodel uid directly instead of going through the metamodel table; the
	 * result is empty if no metaclass there has that name.
	 */
	public Optional<IMetaclass> findMetaclassByNameAndMmUid(String name, long mmUid) {
		final String sql = "SELECT uid, discr, name, description, mm_uid, serializable, abstract, interface, super_classes\n"
				+ "FROM mclassifier mc\n" + "WHERE mc.discr = 'C'\n" + "AND mc.name = ?\n" + "AND mc.mm_uid = ?\n";
		try (final Stream<IMClassifier> s = this.jdbcTemplate.queryForStream(sql, ROW_MAPPER, name, mmUid)) {
			return s.map(IMetaclass.class::cast).findFirst();
		}
	}

	public Set<IMetaclass> findAllMetaclassesById(List<Long> metaclassIds) {
		// An empty id list returns an immutable empty set without touching the database.
		if (metaclassIds.isEmpty()) {
			return Set.of();
		}

		final String sql = "SELECT uid, discr, name, description, mm_uid, serializable, abstract, interface, super_classes\n"
				+ "FROM mclassifier mc\n" + "WHERE mc.discr = 'C'\n" + "AND mc.uid = ANY(?)\n";
		// Reuses idListClauseSetter for the ANY(?) placeholder. Closing the mapped stream in
		// try-with-resources also closes the query stream beneath it.
		try (Stream<IMetaclass> s = this.jdbcTemplate.queryForStream(sql, idListClauseSetter(metaclassIds), rowMapper())
				.map(IMetaclass.class::cast)) {
			// Collected into a set, so the order of the rows is not kept.
			return s.collect(Collectors.toSet());
		}
	}

	/**
	 * Both 'D' and 'E' rows are accepted, and both are cast to IMDataType.
	 */
	public Optional<IMDataType> findDataTypeByNameAndHash(String name, String hash) {
		final String sql = "SELECT uid, discr, name, description, mm_uid, serializable, abstract, interface, super_classes\n"
				+ "FROM mclassifier mc\n" + "WHERE mc.discr IN ('D', 'E')\n" + "AND mc.name = ?\n" + "AND EXISTS(\n"
				+ "    SELECT mm.uid FROM metamodel mm\n" + "    WHERE mm.uid = mc.mm_uid\n"
				+ "    AND mm.hash = ?)\n";
		try (final Stream<IMClassifier> s = this.jdbcTemplate.queryForStream(sql, ROW_MAPPER, name, hash)) {
			return s.map(IMDataType.class::cast).findFirst();
		}
	}
}
