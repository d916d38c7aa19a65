/*
 * Copies the state of a Document (id, name, content, read-only flag and its two timestamps) into a
 * standalone record mapped to the document_snapshot table. Each record is stamped with its own
 * random id and a snapshot creation time. The class has no setters, so its fields are filled only
 * through the nested builder, which must receive both a document and a creation time before build
 * is called.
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

    private String documentContent;

    private boolean isReadOnly;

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

    public boolean isDocumentReadOnly() {
        return this.isReadOnly;
    }

    public Instant getDocumentCreatedOn() {
        return documentCreatedOn;
    }

    public Instant getDocumentLastModifiedOn() {
        return this.documentLastModifiedOn;
    }

    public static Builder newDocumentSnapshot() {
        return new Builder();
    }

    /**
     * Holds only the source document and the snapshot time; every copied value is read from the
     * document when build runs, not when document() is called.
     */
    public static final class Builder {

        private Document document;

        private Instant createdOn;

        private Builder() {
            // Prevent instantiation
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
         * Throws NullPointerException if createdOn or the document was never set, or if any copied
         * document field other than the read-only flag is null. A fresh UUID is drawn on every
         * call, so two builds from the same builder give distinct snapshots.
         */
        public DocumentSnapshot build() {
            var documentSnapshot = new DocumentSnapshot();
            documentSnapshot.id = UUID.randomUUID();
            documentSnapshot.createdOn = Objects.requireNonNull(this.createdOn);
            documentSnapshot.documentId = Objects.requireNonNull(this.document.getId());
            documentSnapshot.documentName = Objects.requireNonNull(this.document.getName());
            documentSnapshot.documentContent = Objects.requireNonNull(this.document.getContent());
            documentSnapshot.isReadOnly = this.document.isReadOnly();
            documentSnapshot.documentCreatedOn = Objects.requireNonNull(this.document.getCreatedOn());
            documentSnapshot.documentLastModifiedOn = Objects.requireNonNull(this.document.getLastModifiedOn());
            return documentSnapshot;
        }
    }
}
