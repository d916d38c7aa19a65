/*
 * Stores per-model images in the images table, keyed by the pair model_uid and hash, using
 * AbstractListCrudRepository with a two-column id. Batch reads group the requested ImageID values
 * by model, so each query binds one model id and one array of hashes. Inserting an image a model
 * already has is skipped, and updates throw. Helpers report which hashes a model already stores
 * and delete all images of a model.
 */
package fr.brarivan.perseus.server.infra.repositories;

import fr.brarivan.perseus.server.IImage;
import fr.brarivan.perseus.server.ImageID;
import fr.brarivan.perseus.server.common.infra.repositories.AbstractListCrudRepository;
import fr.brarivan.perseus.server.infra.entities.Image;
import fr.brarivan.perseus.server.repositories.IImageRepository;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class ImageRepository extends AbstractListCrudRepository<IImage, ImageID> implements IImageRepository {

    private static final String[] COLUMNS = new String[] {"model_uid", "hash", "data", "mime_type", "width", "height"};

    private static final String[] ID_COLUMNS = new String[] {"model_uid", "hash"};

    private static final RowMapper<IImage> ROW_MAPPER = new RowMapper<>() {
        @Override
        public Image mapRow(ResultSet rs, int rowNum) throws SQLException {
            // Reads by position, so queries must select model_uid, hash, data, mime_type, width
            // and height in that order. A NULL width or height becomes 0 through getInt.
            final long modelId = rs.getLong(1);
            final String hash = rs.getString(2);
            final byte[] data = rs.getBytes(3);
            final String mimeType = rs.getString(4);
            final Integer width = rs.getInt(5);
            final Integer height = rs.getInt(6);
            final Image res = new Image();
            res.setModelId(modelId);
            res.setHash(hash);
            res.setData(data);
            res.setMimeType(mimeType);
            res.setWidth(width);
            res.setHeight(height);
            return res;
        }
    };

    public ImageRepository(JdbcTemplate jdbcTemplate) {
        super(jdbcTemplate, "images", COLUMNS, ID_COLUMNS);
    }

    /**
     * Groups ids by model in first-seen order, then runs one query per model with that model's
     * hashes as an array. For (1,a), (2,b), (1,c) the map is {1:[a,c], 2:[b]}, which means two
     * queries with model 1's rows first. Ids with no stored row are simply absent from the result.
     * A repeated id matches only once, since = ANY only tests membership.
     */
    @Override
    public List<IImage> findAllById(Iterable<ImageID> ids) {
        // split per model (avoid having an array per image id)
        Map<Long, List<String>> hashesByModel = new LinkedHashMap<>();
        int size = 0;
        for (ImageID id : ids) {
            hashesByModel.computeIfAbsent(id.getModel(), uid -> new ArrayList<String>())
                         .add(id.getHash());
            // size counts every id, duplicates included, and is used only to presize the result
            // list.
            size++;
        }
        final String sql = String.format("SELECT model_uid, hash, data, mime_type, width, height FROM %s WHERE %s = ? AND %s = ANY(?)",
                tableName,
                ID_COLUMNS[0],
                ID_COLUMNS[1]);

        List<IImage> result = new ArrayList<>(size);
        // With several models the partial results are appended. With exactly one model, the
        // query's own list replaces the presized one. With none, no query runs and the empty list
        // is returned.
        if (hashesByModel.size() > 1) {
            for (var entry : hashesByModel.entrySet()) {
                List<IImage> partialResult = jdbcTemplate.query(sql,
                        multiIdClauseSetter(entry.getKey(), entry.getValue()), rowMapper());
                result.addAll(partialResult);
            }
        } else if (!hashesByModel.isEmpty()) {
            var entry = hashesByModel.entrySet().iterator().next();
            result = jdbcTemplate.query(sql,
                    multiIdClauseSetter(entry.getKey(), entry.getValue()), rowMapper());
        }
        return result;
    }
    
    /**
     * Binds the model id at 1 and the hashes as varchar[] at 2, matching the placeholders of the
     * findAllById query.
     */
    protected PreparedStatementSetter multiIdClauseSetter(Long modelId, List<String> hashes) {
        return new PreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps) throws SQLException {
                ps.setLong(1, modelId);
                ps.setArray(2, ps.getConnection().createArrayOf("VARCHAR", hashes.toArray()));
            }
        };
    }

    /**
     * Returns those given hashes already stored for the model, with trailing blanks trimmed. An
     * empty list binds an empty array and matches nothing.
     */
    public List<String> knownHashes(final long modelUid, List<String> hashes) {
        List<String> result = jdbcTemplate.query(
                "SELECT RTRIM(hash) FROM images WHERE model_uid = ? AND hash = ANY(?)",
                (ps) -> {
                    int i = 1;
                    ps.setLong(i++, modelUid);
                    ps.setArray(i++, ps.getConnection().createArrayOf("VARCHAR", hashes.toArray()));
                },
                (row, num) -> row.getString(1));
        return result;
    }

    @Override
    public int deleteAllByModelId(long modelId) {
        // Looks up the model's project first. If project_id comes back NULL, nothing is deleted
        // and 0 is returned.
        final String sqlQuery = "SELECT project_id FROM model WHERE uid = ?";
        final Optional<UUID> optProjectId = Optional.ofNullable(jdbcTemplate.queryForObject(sqlQuery, UUID.class, modelId));
        if (optProjectId.isEmpty()) {
            return 0;
        }

        final String sql = """
                DELETE FROM images im
                WHERE im.model_uid = ?
                """;
        // Returns the number of deleted rows.
        return Optional.ofNullable(jdbcTemplate.update(sql, modelId)).orElse(0);
    }

    @Override
    protected String getInsertSingleStatement() {
        // An image already stored under the same model and hash is left unchanged.
        return super.getInsertSingleStatement() + " ON CONFLICT (model_uid, hash) DO NOTHING";
    }

    @Override
    protected PreparedStatementSetter idClauseSetter(ImageID id) {
        // Binds the model first, then the hash, in ID_COLUMNS order.
        return new ArgumentPreparedStatementSetter(new Object[] { id.getModel(), id.getHash() });
    }

    @Override
    protected PreparedStatementSetter insertSetter(IImage entity) {
        return new ArgumentPreparedStatementSetter(new Object[] {
                entity.getModelId(),
                entity.getHash(),
                entity.getData(),
                entity.getMimeType(),
                entity.getWidth(),
                entity.getHeight()
        });
    }

    @Override
    protected PreparedStatementSetter deleteSetter(IImage entity) {
        return new ArgumentPreparedStatementSetter(new Object[] { entity.getModelId(), entity.getHash() });
    }

    @Override
    protected PreparedStatementSetter updateSetter(IImage entity) {
        // Images are never updated in place, so any update path of the base class throws here.
        throw new UnsupportedOperationException();
    }

    @Override
    protected RowMapper<IImage> rowMapper() {
        return ROW_MAPPER;
    }
}
