/*
 * JDBC persistence that stores all classifier kinds (metaclasses, data types and enumerations) in
 * one mclassifier table, told apart by a one-letter discriminator. Reads go through one shared
 * RowMapper, which picks the concrete class from that discriminator. Inserts and updates go
 * through two visitors that bind the nine columns in the order the entity's kind needs. Generic
 * CRUD comes from AbstractSequencePKRepository through the overridden setter hooks, and the finder
 * methods add queries scoped by metamodel uid, namespace URI pattern or metamodel hash. Metaclass
 * superclass names are stored in a jsonb column and converted with Jackson.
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
import fr.brarivan.perseus.server.meta.infra.entities.MClassifier;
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
@SuppressWarnings({ "PMD.AvoidFieldNameMatchingMethodName", "PMD.LongVariable" })
public class MClassifierRepository extends AbstractSequencePKRepository<IMClassifier> implements IMClassifierRepository {

    // These are 1-based JDBC column and parameter positions, in the same order as COLUMNS and the
    // SELECT lists below; the row mapper and the insert visitor both depend on this alignment.
    private static final int UID = 1;

    private static final int DISCR = 2;

    private static final int NAME = 3;

    private static final int DESCRIPTION = 4;

    private static final int MM_UID = 5;

    private static final int SERIALIZABLE = 6;

    private static final int ABSTRACT = 7;

    private static final int INTERFACE = 8;

    private static final int SUPER_CLASSES = 9;

    // Passed to the base class as the column list, with the first entry, uid, as the key column;
    // reordering it would misalign every index constant above.
    private static final String[] COLUMNS = { "uid", "discr", "name", "description", "mm_uid", "serializable",
            "abstract", "interface", "super_classes" };

    private static final RowMapper<IMClassifier> ROW_MAPPER = new RowMapper<>() {
        @Override
        public MClassifier mapRow(ResultSet rs, int rowNum) throws SQLException {
            // The discriminator picks the concrete class: D gives MDataType, E gives MEnum and C
            // gives Metaclass. Columns that don't belong to the kind are never read, so a D row's
            // abstract flag is ignored. A null discriminator fails the string switch with a
            // NullPointerException rather than the SQLException below.
            String discr = rs.getString(DISCR);
            MClassifier res;
            switch (discr) {
                case "D":
                    MDataType dt = new MDataType();
                    dt.setUid(rs.getLong(UID));
                    dt.setName(rs.getString(NAME));
                    dt.setDescription(rs.getString(DESCRIPTION));
                    // getLong returns 0 when mm_uid is SQL NULL, so a missing metamodel reads back
                    // as uid 0.
                    dt.setMetamodelUid(rs.getLong(MM_UID));
                    dt.setSerializable(rs.getBoolean(SERIALIZABLE));
                    res = dt;
                    break;
                case "E":
                    MEnum menum = new MEnum();
                    menum.setUid(rs.getLong(UID));
                    menum.setName(rs.getString(NAME));
                    menum.setDescription(rs.getString(DESCRIPTION));
                    menum.setMetamodelUid(rs.getLong(MM_UID));
                    menum.setSerializable(rs.getBoolean(SERIALIZABLE));
                    res = menum;
                    break;
                case "C":
                    Metaclass mc = new Metaclass();
                    mc.setUid(rs.getLong(UID));
                    mc.setName(rs.getString(NAME));
                    mc.setDescription(rs.getString(DESCRIPTION));
                    mc.setMetamodelUid(rs.getLong(MM_UID));
                    mc.setAbstract(rs.getBoolean(ABSTRACT));
                    mc.setInterface(rs.getBoolean(INTERFACE));
                    // The driver returns the jsonb column as a PGobject whose text Jackson parses
                    // into a List<PName>; the anonymous TypeReference keeps the element type that
                    // erasure would otherwise lose. When the column is null the setter is skipped,
                    // and the getter later yields an empty list.
                    final PGobject pgo = (PGobject) rs.getObject(SUPER_CLASSES);
                    if (pgo != null) {
                        final ObjectMapper om = new ObjectMapper();
                        final List<PName> value;
                        try {
                            value = om.readValue(pgo.getValue(), new TypeReference<List<PName>>() {
                            });
                        } catch (JsonProcessingException e) {
                            // Wrapping the parse error keeps it within the SQLException that
                            // mapRow is declared to throw.
                            throw new SQLException(e);
                        }
                        mc.setSuperClasses(value);
                    }
                    res = mc;
                    break;
                default:
                    // Any other discriminator aborts mapping of the whole query with an
                    // SQLException that names the value.
                    throw new SQLException(String.format("Unknown discriminant value %s", discr));
            }
            return res;
        }
    };

    // Both visitors have no fields, so one instance of each is reused for every entity; each
    // returns a statement setter for the entity it visits.
    private final MClassifierInsertPreparedStatementVisitor insertVisitor = new MClassifierInsertPreparedStatementVisitor();

    private final MClassifierUpdatePreparedStatementVisitor updateVisitor = new MClassifierUpdatePreparedStatementVisitor();

    // Connects the base repository to table mclassifier, key column uid and sequence mc_seq; the
    // hook methods below supply the parameter values for its statements.
    public MClassifierRepository(JdbcTemplate jdbcTemplate) {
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
        // Double dispatch: accept calls the visit overload for the entity's concrete kind, so each
        // kind binds its own discriminator and columns.
        return entity.accept(insertVisitor);
    }

    @Override
    protected PreparedStatementSetter updateSetter(IMClassifier entity) {
        return entity.accept(updateVisitor);
    }

    @Override
    protected PreparedStatementSetter idListClauseSetter(List<Long> idList) {
        return new PreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps) throws SQLException {
                // Binds the whole id list as one PostgreSQL BIGINT array at position 1, meant for
                // a clause like uid = ANY(?), so a single placeholder serves a list of any length;
                // findAllMetaclassesById uses it this way.
                ps.setArray(1, ps.getConnection().createArrayOf("BIGINT", idList.toArray()));
            }
        };
    }

    @Override
    protected RowMapper<IMClassifier> rowMapper() {
        return ROW_MAPPER;
    }

    // Binds all nine columns for an INSERT in COLUMNS order, with uid at position 1.
    private static final class MClassifierInsertPreparedStatementVisitor implements IMClassifierVisitor<PreparedStatementSetter> {

        @Override
        public PreparedStatementSetter visit(IMClassifier classifier) {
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
                    // Metaclasses have no serializable flag, so that column gets NULL; in the same
                    // way, data types and enumerations below get NULL in the three metaclass-only
                    // columns.
                    ps.setObject(SERIALIZABLE, null);
                    ps.setBoolean(ABSTRACT, entity.isAbstract());
                    ps.setBoolean(INTERFACE, entity.isInterface());
                    List<PName> superClasses = entity.getSuperClasses();
                    // A present list is serialized to JSON text and sent as a PGobject tagged
                    // jsonb, so the driver passes it with the column's type; a null list stores
                    // SQL NULL, which the row mapper reads back as no list.
                    if (superClasses != null) {
                        PGobject superClassesObj = new PGobject();
                        superClassesObj.setType("jsonb");
                        try {
                            superClassesObj.setValue(new ObjectMapper().writeValueAsString(superClasses));
                        } catch (JsonProcessingException e) {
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
            // Nine positional values in COLUMNS order; the three trailing nulls fill abstract,
            // interface and super_classes.
            return new ArgumentPreparedStatementSetter(new Object[] { entity.getUid(), "D", entity.getName(), entity.getDescription(), entity.getMetamodelUid(), entity.isSerializable(), null,
                    null, null });
        }

        @Override
        public PreparedStatementSetter visit(IMEnum entity) {
            // The same layout as for data types, differing only in discriminator E, which the row
            // mapper turns back into an MEnum.
            return new ArgumentPreparedStatementSetter(new Object[] { entity.getUid(), "E", entity.getName(), entity.getDescription(), entity.getMetamodelUid(), entity.isSerializable(), null,
                    null, null });
        }
    }

    // Binds an UPDATE with eight non-key column values followed by the uid, nine parameters in
    // total.
    private static final class MClassifierUpdatePreparedStatementVisitor implements IMClassifierVisitor<PreparedStatementSetter> {

        @Override
        public PreparedStatementSetter visit(IMClassifier classifier) {
            return null;
        }

        @Override
        public PreparedStatementSetter visit(IMetaclass entity) {
            return new PreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement ps) throws SQLException {
                    // Each column constant is shifted down by one because uid is not among the
                    // updated values: discr (2) binds at 1 and super_classes (9) at 8, which
                    // leaves position 9 for the uid.
                    ps.setString(DISCR - 1, "C");
                    ps.setString(NAME - 1, entity.getName());
                    ps.setString(DESCRIPTION - 1, entity.getDescription());
                    ps.setLong(MM_UID - 1, entity.getMetamodelUid());
                    ps.setObject(SERIALIZABLE - 1, null);
                    ps.setBoolean(ABSTRACT - 1, entity.isAbstract());
                    ps.setBoolean(INTERFACE - 1, entity.isInterface());
                    List<PName> superClasses = entity.getSuperClasses();
                    if (superClasses != null) {
                        PGobject superClassesObj = new PGobject();
                        superClassesObj.setType("jsonb");
                        try {
                            superClassesObj.setValue(new ObjectMapper().writeValueAsString(superClasses));
                        } catch (JsonProcessingException e) {
                            throw new SQLException(e);
                        }
                        ps.setObject(SUPER_CLASSES - 1, superClassesObj);
                    } else {
                        ps.setObject(SUPER_CLASSES - 1, null);
                    }
                    // the uid is bound last, in the WHERE clause
                    ps.setLong(COLUMNS.length, entity.getUid());
                }
            };
        }

        @Override
        public PreparedStatementSetter visit(IMDataType entity) {
            // The eight non-key values in COLUMNS order, then the uid last, at the same positions
            // the metaclass setter above uses.
            return new ArgumentPreparedStatementSetter(new Object[] { "D", entity.getName(), entity.getDescription(), entity.getMetamodelUid(), entity.isSerializable(), null, null, null, entity.getUid() });
        }

        @Override
        public PreparedStatementSetter visit(IMEnum entity) {
            return new ArgumentPreparedStatementSetter(new Object[] { "E", entity.getName(), entity.getDescription(), entity.getMetamodelUid(), entity.isSerializable(), null, null, null, entity.getUid() });
        }
    }

    // Returns the classifiers of one metamodel, whatever their kind, sorted by name; an unknown
    // metamodel uid gives an empty list.
    @Override
    public List<IMClassifier> findAllByMetamodelUid(long metamodelUid) {
        // @formatter:off
        String sql =
              "SELECT uid, discr, name, description, mm_uid, serializable, abstract, interface, super_classes\n"
               + "FROM mclassifier mc\n"
               + "WHERE mc.mm_uid = ?\n"
               + "ORDER BY mc.name ASC\n";
        // @formatter:on
        try (Stream<IMClassifier> s = jdbcTemplate.queryForStream(sql, ROW_MAPPER, new Object[] { Long.valueOf(metamodelUid) })) {
            // queryForStream keeps the connection and result set open until the stream is closed,
            // so the try-with-resources block must enclose the terminal toList call.
            return s.toList();
        }
    }

    // Finds metaclasses that are neither abstract nor interfaces in any metamodel whose namespace
    // URI matches a SQL LIKE pattern; the escape character lets % or _ in the pattern be matched
    // literally. The query has no ORDER BY, so the result order is not defined.
    @Override
    public List<IMetaclass> findNonAbstractMetaclassesByMetamodelPattern(String metamodelPattern, char escape) {
        // @formatter:off
        String sql =
              "SELECT uid, discr, name, description, mm_uid, serializable, abstract, interface, super_classes\n"
               + "FROM mclassifier mc\n"
               + "WHERE mc.discr = 'C'\n"
               + "AND mc.abstract = FALSE\n"
               + "AND mc.interface = FALSE\n"
               + "AND EXISTS(\n"
               + "    SELECT mm.uid FROM metamodel mm\n"
               + "    WHERE mm.uid = mc.mm_uid\n"
               + "    AND mm.ns_uri LIKE ? ESCAPE ?)\n";
        // @formatter:on
        try (Stream<IMClassifier> s = jdbcTemplate.queryForStream(sql, ROW_MAPPER, new Object[] { metamodelPattern, Character.valueOf(escape) })) {
            // Only discriminator C rows are selected, so the mapper always builds a Metaclass and
            // the cast cannot fail.
            return s.map(IMetaclass.class::cast).toList();
        }
    }

    // Like the previous finder, but limited to the given names and without the abstract or
    // interface filter. A custom setter is needed because the names go in as one VARCHAR array for
    // = ANY (?), bound first, before the LIKE pattern and the escape (sent as a one-character
    // string), following the placeholder order in the SQL. An empty name collection matches no
    // rows.
    @Override
    public List<IMetaclass> findMetaclassesByPattern(String metamodelPattern, char escape, Collection<String> metaclassNames) {
        // @formatter:off
        String sql =
              "SELECT uid, discr, name, description, mm_uid, serializable, abstract, interface, super_classes\n"
               + "FROM mclassifier mc\n"
               + "WHERE mc.discr = 'C'\n"
               + "AND mc.name = ANY (?)\n"
               + "AND EXISTS(\n"
               + "    SELECT mm.uid FROM metamodel mm\n"
               + "    WHERE mm.uid = mc.mm_uid\n"
               + "    AND mm.ns_uri LIKE ? ESCAPE ?)\n";
        // @formatter:on
        try (Stream<IMClassifier> s = jdbcTemplate.queryForStream(sql, new PreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps) throws SQLException {
                ps.setArray(1, ps.getConnection().createArrayOf("VARCHAR", metaclassNames.toArray()));
                ps.setString(2, metamodelPattern);
                ps.setString(3, String.valueOf(escape));
            }
        }, ROW_MAPPER)) {
            return s.map(IMetaclass.class::cast).toList();
        }
    }

    // Looks up a classifier of any kind by name within the metamodel whose hash column equals the
    // given value; with no ORDER BY, the query does not define which row findFirst returns when
    // several match.
    @Override
    public Optional<IMClassifier> findByNameAndHash(String name, String hash) {
        // @formatter:off
        String sql =
              "SELECT uid, discr, name, description, mm_uid, serializable, abstract, interface, super_classes\n"
               + "FROM mclassifier mc\n"
               + "WHERE mc.name = ?\n"
               + "AND EXISTS(\n"
               + "    SELECT mm.uid FROM metamodel mm\n"
               + "    WHERE mm.uid = mc.mm_uid\n"
               + "    AND mm.hash = ?)\n";
        // @formatter:on
        try (Stream<IMClassifier> s = jdbcTemplate.queryForStream(sql, ROW_MAPPER, new Object[] { name, hash })) {
            return s.findFirst();
        }
    }

    // The metaclass-only form of findByNameAndHash; the discriminator filter makes every mapped
    // row a Metaclass.
    @Override
    public Optional<IMetaclass> findMetaclassByNameAndHash(String name, String hash) {
        // @formatter:off
        String sql =
              "SELECT uid, discr, name, description, mm_uid, serializable, abstract, interface, super_classes\n"
               + "FROM mclassifier mc\n"
               + "WHERE mc.discr = 'C'\n"
               + "AND mc.name = ?\n"
               + "AND EXISTS(\n"
               + "    SELECT mm.uid FROM metamodel mm\n"
               + "    WHERE mm.uid = mc.mm_uid\n"
               + "    AND mm.hash = ?)\n";
        // @formatter:on
        try (Stream<IMClassifier> s = jdbcTemplate.queryForStream(sql, ROW_MAPPER, new Object[] { name, hash })) {
            return s.map(IMetaclass.class::cast).findFirst();
        }
    }

    // Resolves a metaclass by name inside one metamodel given directly by uid, so no metamodel
    // subquery is needed.
    @Override
    public Optional<IMetaclass> findMetaclassByNameAndMmUid(String name, long mmUid) {
        // @formatter:off
        String sql =
              "SELECT uid, discr, name, description, mm_uid, serializable, abstract, interface, super_classes\n"
               + "FROM mclassifier mc\n"
               + "WHERE mc.discr = 'C'\n"
               + "AND mc.name = ?\n"
               + "AND mc.mm_uid = ?\n";
        // @formatter:on
        try (Stream<IMClassifier> s = jdbcTemplate.queryForStream(sql, ROW_MAPPER, new Object[] { name, Long.valueOf(mmUid) })) {
            return s.map(IMetaclass.class::cast).findFirst();
        }
    }

    @Override
    public Set<IMetaclass> findAllMetaclassesById(List<Long> metaclassIds) {
        // An empty id list returns an immutable empty set without querying the database.
        if (metaclassIds.isEmpty()) {
            return Set.of();
        }
        // @formatter:off
        String sql =
              "SELECT uid, discr, name, description, mm_uid, serializable, abstract, interface, super_classes\n"
               + "FROM mclassifier mc\n"
               + "WHERE mc.discr = 'C'\n"
               + "AND mc.uid = ANY(?)\n";
        // @formatter:on
        try (Stream<IMetaclass> s = jdbcTemplate.queryForStream(sql, idListClauseSetter(metaclassIds), rowMapper()).map(IMetaclass.class::cast)) {
            // Reuses the id-array setter, so every id goes in one = ANY(?) parameter; the results
            // are collected into a set, so the order of metaclassIds is not kept.
            return s.collect(Collectors.toSet());
        }
    }

    // Covers both D and E rows: MEnum extends MDataType, so enumerations also pass the IMDataType
    // cast below.
    @Override
    public Optional<IMDataType> findDataTypeByNameAndHash(String name, String hash) {
        // @formatter:off
        String sql =
              "SELECT uid, discr, name, description, mm_uid, serializable, abstract, interface, super_classes\n"
               + "FROM mclassifier mc\n"
               + "WHERE mc.discr IN ('D', 'E')\n"
               + "AND mc.name = ?\n"
               + "AND EXISTS(\n"
               + "    SELECT mm.uid FROM metamodel mm\n"
               + "    WHERE mm.uid = mc.mm_uid\n"
               + "    AND mm.hash = ?)\n";
        // @formatter:on
        try (Stream<IMClassifier> s = jdbcTemplate.queryForStream(sql, ROW_MAPPER, new Object[] { name, hash })) {
            return s.map(IMDataType.class::cast).findFirst();
        }
    }

}
