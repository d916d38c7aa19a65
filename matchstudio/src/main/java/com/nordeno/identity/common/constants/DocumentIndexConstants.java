/*
 * String constants naming the document search index and its fields; the abstract class cannot be
 * instantiated directly.
 */
package com.nordeno.identity.common.constants;

/**
 * Search index document fields
 */

public abstract class DocumentIndexConstants {
    public static final String INDEX_NAME = "documentindex";

    public static final String SERVER_ID = "serverId";
    public static final String DOCUMENT_TYPE_NAME_FIELD = "documentTypeName";
    public static final String INGEST_JOB_ID_FIELD = "ingestJobId";
    public static final String IS_STRUCTURED_FIELD = "isStructured";
    public static final String DATA_FIELD = "data";
    /**
     * Stored all lowercase, unlike the camelCase field names above.
     */
    public static final String FILE_NAME_FIELD = "filename";
}
