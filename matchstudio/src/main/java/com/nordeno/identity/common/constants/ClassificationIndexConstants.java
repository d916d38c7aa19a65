package com.nordeno.identity.common.constants;

/**
 * Search index names and field names
 */
public abstract class ClassificationIndexConstants {
    public static final String INDEX_NAME = "classifications";
    /**
     * Field names inside documents of INDEX_NAME. Renaming them stops matching documents already
     * indexed.
     */
    public static final String EVALUATION_ID_FIELD = "evaluationId";
    public static final String DATA_FIELD = "data";
}
