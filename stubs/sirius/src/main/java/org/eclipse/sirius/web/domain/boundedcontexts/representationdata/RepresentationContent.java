// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.domain.boundedcontexts.representationdata;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.AbstractValidatingAggregateRoot;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.events.RepresentationContentCreatedEvent;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.events.RepresentationContentUpdatedEvent;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.services.RepresentationCompositeIdProvider;
import org.eclipse.sirius.web.domain.boundedcontexts.semanticdata.SemanticData;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Version;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.data.relational.core.mapping.Column;
import org.springframework.data.relational.core.mapping.Table;

/**
 * The serialized content of a representation, stored like its metadata under the id of
 * {@link RepresentationCompositeIdProvider}; {@link #getId()} gives the representation id.
 */
@Table("representation_content")
public class RepresentationContent extends AbstractValidatingAggregateRoot<RepresentationContent> {

    /** Null until the first save, which tells Spring Data that the aggregate is new. */
    @Version
    private Integer version;

    @Id
    private String id;

    private UUID representationMetadataId;

    @Column("semantic_data_id")
    private AggregateReference<SemanticData, UUID> semanticData;

    private String content;

    private String lastMigrationPerformed;

    private String migrationVersion;

    private Instant createdOn;

    private Instant lastModifiedOn;

    public static RepresentationContent newRepresentationContent(ICause cause, AggregateReference<SemanticData, UUID> semanticData, UUID representationId, String content, String lastMigrationPerformed,
            String migrationVersion) {
        RepresentationContent representationContent = new RepresentationContent();
        representationContent.id = new RepresentationCompositeIdProvider().getId(semanticData.getId(), representationId);
        representationContent.representationMetadataId = Objects.requireNonNull(representationId);
        representationContent.semanticData = Objects.requireNonNull(semanticData);
        representationContent.content = Objects.requireNonNull(content);
        representationContent.lastMigrationPerformed = Objects.requireNonNull(lastMigrationPerformed);
        representationContent.migrationVersion = Objects.requireNonNull(migrationVersion);
        representationContent.createdOn = Instant.now();
        representationContent.lastModifiedOn = representationContent.createdOn;
        representationContent.registerEvent(new RepresentationContentCreatedEvent(UUID.randomUUID(), representationContent.createdOn, cause, representationContent));
        return representationContent;
    }

    /**
     * The id of the representation.
     */
    public UUID getId() {
        return this.representationMetadataId;
    }

    public UUID getRepresentationMetadataId() {
        return this.representationMetadataId;
    }

    public AggregateReference<SemanticData, UUID> getSemanticData() {
        return this.semanticData;
    }

    public String getContent() {
        return this.content;
    }

    public String getLastMigrationPerformed() {
        return this.lastMigrationPerformed;
    }

    public String getMigrationVersion() {
        return this.migrationVersion;
    }

    public Instant getCreatedOn() {
        return this.createdOn;
    }

    public Instant getLastModifiedOn() {
        return this.lastModifiedOn;
    }

    public void updateContent(ICause cause, String newContent) {
        this.content = Objects.requireNonNull(newContent);
        this.lastModifiedOn = Instant.now();
        this.registerEvent(new RepresentationContentUpdatedEvent(UUID.randomUUID(), this.lastModifiedOn, cause, this));
    }
}
