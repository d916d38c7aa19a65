// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.domain.boundedcontexts.representationdata;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.AbstractValidatingAggregateRoot;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.events.RepresentationMetadataCreatedEvent;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.events.RepresentationMetadataDeletedEvent;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.events.RepresentationMetadataUpdatedEvent;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.services.RepresentationCompositeIdProvider;
import org.eclipse.sirius.web.domain.boundedcontexts.semanticdata.SemanticData;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Version;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.data.relational.core.mapping.Column;
import org.springframework.data.relational.core.mapping.MappedCollection;
import org.springframework.data.relational.core.mapping.Table;

/**
 * What is known of a representation of some semantic data: its target, description, label, kind and icons. It is
 * stored under the id of {@link RepresentationCompositeIdProvider}; {@link #getId()} gives the representation id.
 */
@Table("representation_metadata")
public class RepresentationMetadata extends AbstractValidatingAggregateRoot<RepresentationMetadata> {

    /** Null until the first save, which tells Spring Data that the aggregate is new. */
    @Version
    private Integer version;

    @Id
    private String id;

    private UUID representationMetadataId;

    @Column("semantic_data_id")
    private AggregateReference<SemanticData, UUID> semanticData;

    private String targetObjectId;

    private String descriptionId;

    private String label;

    private String kind;

    private String documentation;

    @MappedCollection(idColumn = "representation_metadata_id", keyColumn = "idx")
    private List<RepresentationIconURL> iconURLs = new ArrayList<>();

    private Instant createdOn;

    private Instant lastModifiedOn;

    public static Builder newRepresentationMetadata(String id) {
        return new Builder(id);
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

    public String getTargetObjectId() {
        return this.targetObjectId;
    }

    public String getDescriptionId() {
        return this.descriptionId;
    }

    public String getLabel() {
        return this.label;
    }

    public String getKind() {
        return this.kind;
    }

    public String getDocumentation() {
        return this.documentation;
    }

    public List<RepresentationIconURL> getIconURLs() {
        return Collections.unmodifiableList(this.iconURLs);
    }

    public Instant getCreatedOn() {
        return this.createdOn;
    }

    public Instant getLastModifiedOn() {
        return this.lastModifiedOn;
    }

    public void updateLabel(ICause cause, String newLabel) {
        if (!Objects.equals(this.label, newLabel)) {
            this.label = Objects.requireNonNull(newLabel);
            this.lastModifiedOn = Instant.now();
            this.registerEvent(new RepresentationMetadataUpdatedEvent(UUID.randomUUID(), this.lastModifiedOn, cause, this));
        }
    }

    public void dispose(ICause cause) {
        this.registerEvent(new RepresentationMetadataDeletedEvent(UUID.randomUUID(), Instant.now(), cause, this));
    }

    /**
     * Builds new representation metadata.
     */
    public static final class Builder {

        private final String id;

        private UUID representationMetadataId;

        private AggregateReference<SemanticData, UUID> semanticData;

        private String targetObjectId;

        private String descriptionId;

        private String label;

        private String kind;

        private String documentation = "";

        private List<RepresentationIconURL> iconURLs = List.of();

        private Builder(String id) {
            this.id = Objects.requireNonNull(id);
        }

        public Builder representationMetadataId(UUID representationMetadataId) {
            this.representationMetadataId = Objects.requireNonNull(representationMetadataId);
            return this;
        }

        public Builder semanticData(AggregateReference<SemanticData, UUID> semanticData) {
            this.semanticData = Objects.requireNonNull(semanticData);
            return this;
        }

        public Builder targetObjectId(String targetObjectId) {
            this.targetObjectId = Objects.requireNonNull(targetObjectId);
            return this;
        }

        public Builder descriptionId(String descriptionId) {
            this.descriptionId = Objects.requireNonNull(descriptionId);
            return this;
        }

        public Builder label(String label) {
            this.label = Objects.requireNonNull(label);
            return this;
        }

        public Builder kind(String kind) {
            this.kind = Objects.requireNonNull(kind);
            return this;
        }

        public Builder documentation(String documentation) {
            this.documentation = Objects.requireNonNull(documentation);
            return this;
        }

        public Builder iconURLs(List<RepresentationIconURL> iconURLs) {
            this.iconURLs = Objects.requireNonNull(iconURLs);
            return this;
        }

        public RepresentationMetadata build(ICause cause) {
            RepresentationMetadata metadata = new RepresentationMetadata();
            metadata.id = this.id;
            metadata.representationMetadataId = Objects.requireNonNull(this.representationMetadataId);
            metadata.semanticData = Objects.requireNonNull(this.semanticData);
            metadata.targetObjectId = Objects.requireNonNull(this.targetObjectId);
            metadata.descriptionId = Objects.requireNonNull(this.descriptionId);
            metadata.label = Objects.requireNonNull(this.label);
            metadata.kind = Objects.requireNonNull(this.kind);
            metadata.documentation = this.documentation;
            metadata.iconURLs = new ArrayList<>(this.iconURLs);
            metadata.createdOn = Instant.now();
            metadata.lastModifiedOn = metadata.createdOn;
            metadata.registerEvent(new RepresentationMetadataCreatedEvent(UUID.randomUUID(), metadata.createdOn, cause, metadata));
            return metadata;
        }
    }
}
