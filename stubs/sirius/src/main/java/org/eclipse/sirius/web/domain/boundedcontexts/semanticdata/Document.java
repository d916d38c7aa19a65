// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.domain.boundedcontexts.semanticdata;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * A document of semantic data: a name and its serialized content.
 */
@Table("document")
public class Document {

    @Id
    private UUID id;

    private String name;

    private String content;

    private boolean isReadOnly;

    private Instant createdOn;

    private Instant lastModifiedOn;

    public static Document newDocument(UUID id, String name, String content, boolean isReadOnly) {
        Document document = new Document();
        document.id = Objects.requireNonNull(id);
        document.name = Objects.requireNonNull(name);
        document.content = Objects.requireNonNull(content);
        document.isReadOnly = isReadOnly;
        document.createdOn = Instant.now();
        document.lastModifiedOn = document.createdOn;
        return document;
    }

    public UUID getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getContent() {
        return this.content;
    }

    public boolean isReadOnly() {
        return this.isReadOnly;
    }

    public Instant getCreatedOn() {
        return this.createdOn;
    }

    public Instant getLastModifiedOn() {
        return this.lastModifiedOn;
    }
}
