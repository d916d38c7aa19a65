/*
 * Spring Data JDBC repository for ExtAttachment keyed by UUID that adds SQL lookups on
 * ext_attachment to the inherited CRUD operations: by model, by model object, by association URI
 * and by owning artifact.
 */
package fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.repositories;

import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.ExtAttachment;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jdbc.repository.query.Query;
import org.springframework.data.repository.ListCrudRepository;

public interface IExtAttachmentRepository extends ListCrudRepository<ExtAttachment, UUID> {
    @Query("""
            SELECT *
            FROM ext_attachment att
            WHERE att.model_id = :modelId""")
    List<ExtAttachment> findByModelId(long modelId);

    /**
     * Both conditions must hold; the result is an empty list when the model has no attachment on
     * that object.
     */
    @Query("""
            SELECT *
            FROM ext_attachment att
            WHERE att.model_id = :modelId
            AND att.object_id = :objectId""")
    List<ExtAttachment> findByModelObjectId(long modelId, String objectId);

    /**
     * EXISTS is true once any row matches model, object and association URI together, and no rows
     * are loaded.
     */
    @Query("""
            SELECT EXISTS (SELECT 1
            FROM ext_attachment att
            WHERE att.model_id = :modelId
            AND att.object_id = :objectId
            AND att.association_uri = :associationUri)""")
    boolean existsByModelObjectIdAndAssociationUri(long modelId, String objectId, String associationUri);
    
    /**
     * Joins through ext_attachment_artifact to find the attachment that owns the given artifact;
     * an unknown artifact id gives an empty Optional.
     */
    @Query("""
            SELECT *
            FROM ext_attachment att
            JOIN ext_attachment_artifact art
            ON att.id = art.ext_attachment_id
            WHERE art.id = :extAttachmentArtifactId""")
    Optional<ExtAttachment> findByExtAttachmentArtifactId(UUID extAttachmentArtifactId);
}
