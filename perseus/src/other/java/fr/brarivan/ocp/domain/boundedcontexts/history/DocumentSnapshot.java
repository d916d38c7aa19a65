/*
 * Captures a copy of a document's id, name, content and timestamps at build time, mapped to table
 * document_snapshot. Unlike ProjectMetadataSnapshot it registers no events and does not implement
 * Persistable; only the builder fills the fields.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.web.domain.boundedcontexts.semanticdata.Document;
import org.springframework.data.relational.core.mapping.Table;

@Table("document_snapshot")
public class DocumentSnapshot {

    private UUID id;

    private Instant createdOn;

    private UUID documentId;

    private String documentName;

    /**
     * Full document content as text, taken once at build time, so later edits to the document do
     * not change it.
     */
    private String documentContent;

    private Instant documentCreatedOn;

    private Instant documentLastModifiedOn;

    public UUID getId() {
        return this.id;
    }

    public Instant getCreatedOn() {
        return this.createdOn;
    }

    public UUID getDocumentId() {
        return this.documentId;
    }

    public String getDocumentName() {
        return this.documentName;
    }

    public String getDocumentContent() {
        return this.documentContent;
    }

    public Instant getDocumentCreatedOn() {
        return this.documentCreatedOn;
    }

    public Instant getDocumentLastModifiedOn() {
        return this.documentLastModifiedOn;
    }

    public static Builder newDocumentSnapshot() {
        return new Builder();
    }

    public static final class Builder {
        private Document document;

        private Instant createdOn;

        private Builder() {
        }

        public Builder document(Document document) {
            this.document = Objects.requireNonNull(document);
            return this;
        }

        public Builder createdOn(Instant createdOn) {
            this.createdOn = Objects.requireNonNull(createdOn);
            return this;
        }

        /**
         * Requires document and createdOn to be set; a missing document fails on getId and any
         * null field of the document fails its null check. Each call generates a fresh random id,
         * so building twice gives two distinct snapshots.
         */
        public DocumentSnapshot build() {
            var documentSnapshot = new DocumentSnapshot();
            documentSnapshot.id = UUID.randomUUID();
            documentSnapshot.createdOn = Objects.requireNonNull(this.createdOn);
            documentSnapshot.documentId = Objects.requireNonNull(this.document.getId());
            documentSnapshot.documentName = Objects.requireNonNull(this.document.getName());
            documentSnapshot.documentContent = Objects.requireNonNull(this.document.getContent());
            documentSnapshot.documentCreatedOn = Objects.requireNonNull(this.document.getCreatedOn());
            documentSnapshot.documentLastModifiedOn = Objects.requireNonNull(this.document.getLastModifiedOn());
            return documentSnapshot;
        }
    }
}
