/*
 * Assembles a DocumentType through chained calls. Each setter writes straight into a single
 * DocumentType created with the builder, while entity schemas collect in a list. build then
 * attaches that list and returns the same instance.
 */
package com.nordeno.identity.common;

import com.nordeno.identity.common.model.DocumentType;
import com.nordeno.identity.common.model.EntitySchema;

import java.util.ArrayList;
import java.util.List;

public class DocumentTypeBuilder {

    /**
     * Schemas keep the order in which they were added, and duplicates are not filtered out.
     */
    private List<EntitySchema> schemas = new ArrayList<>();
    private DocumentType documentType;

    public DocumentTypeBuilder() {
        this.documentType = new DocumentType();
    }

    public static DocumentTypeBuilder makeBuilder() {
        return new DocumentTypeBuilder();
    }

    public DocumentTypeBuilder setTypeName(String name) {
        documentType.setTypeName(name);
        return this;
    }

    public DocumentTypeBuilder setDescription(String description) {
        documentType.setDescription(description);
        return this;
    }

    public DocumentTypeBuilder addEntitySchema(EntitySchema entitySchema) {
        schemas.add(entitySchema);
        return this;
    }

    public DocumentTypeBuilder setAuthoritative(boolean authoritative) {
        documentType.setAuthoritative(authoritative);
        return this;
    }

    /**
     * Each call returns the same DocumentType object rather than a fresh one, so use one builder
     * per document type.
     */
    public DocumentType build() {
        documentType.setEntities(schemas);
        return documentType;
    }

}
