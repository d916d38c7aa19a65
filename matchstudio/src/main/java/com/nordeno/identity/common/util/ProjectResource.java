package com.nordeno.identity.common.util;

/**
 * A request or object that belongs to a project. ProjectPermissionEvaluator resolves the owning
 * project from the identifier according to the resource type.
 */
public interface ProjectResource {

    /**
     * The id to resolve: the project id itself for PROJECT and the NEW_* types (except
     * NEW_INDEX_SCHEDULER, which carries an index id), the resource's own id otherwise.
     */
    Long getResourceIdentifier();

    ResourceType getResourceType();

    /**
     * The type strings must match the ones ProjectPermissionEvaluator switches on.
     */
    enum ResourceType {
        PROJECT("project"),
        BATCH_SEARCH("batchSearch"),
        EVALUATE_ACCURACY("evaluateAccuracy"),
        NEW_EVALUATE_ACCURACY("newEvaluateAccuracy"),
        EVALUATION_FILE_ID("evaluationFileId"),
        INDEX("index"),
        NEW_INDEX_BY_URL("newIndexByUrl"),
        INDEX_SCHEDULER("indexScheduler"),
        NEW_INDEX_SCHEDULER("newIndexScheduler"),
        PARAMETER_CONFIGURATION("parameterConfiguration"),
        NEW_PARAMETER_CONFIGURATION("newParameterConfiguration"),
        INGEST_JOB("ingestJob"),
        INGEST_JOB_ITEM("ingestJobItem"),
        NEW_RECORD_COMPARE_TEMPLATE("newRecordCompareTemplate"),
        RECORD_COMPARE_TEMPLATE("recordCompareTemplate");

        private final String type;

        ResourceType(final String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
