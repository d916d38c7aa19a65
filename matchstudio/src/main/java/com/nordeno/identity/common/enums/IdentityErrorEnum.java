/*
 * Lists the error codes reported by the identity and match studio services. Each constant
 * overrides toString to return a literal code string. As a result, the text callers receive comes
 * from that literal and not from the constant's name. Renaming a constant leaves its reported code
 * unchanged, and editing a literal changes the code without renaming the constant. Enum.valueOf
 * still parses the constant name and not the toString text, so any code that reads a reported
 * string back with valueOf works only where the two spellings are identical.
 */
package com.nordeno.identity.common.enums;

/**
 * Enum class for different identity request error codes
 */
public enum IdentityErrorEnum {

    /**
     * These first codes cover reading an uploaded file. They cover a parse failure, a failed
     * file-type detection and a structured file that is not handled.
     */
    ERR_IDENTITY_FILE_PARSING_FAILED {
        @Override
        public String toString() {
            return "ERR_IDENTITY_FILE_PARSING_FAILED";
        }
    },
    ERR_IDENTITY_FILETYPE_DETECTION_FAILED {
        @Override
        public String toString() {
            return "ERR_IDENTITY_FILETYPE_DETECTION_FAILED";
        }
    },
    ERR_IDENTITY_UNHANDLED_STRUCTURED_FILE {
        @Override
        public String toString() {
            return "ERR_IDENTITY_UNHANDLED_STRUCTURE_FILE";
        }
    },
    /**
     * This code is the general fallback when no more specific identity code fits.
     */
    ERR_IDENTITY_UNKNOWN_ERROR {
        @Override
        public String toString() {
            return "ERR_IDENTITY_UNKNOWN_ERROR";
        }
    },
    /**
     * These codes cover document types and documents: lookups that find nothing, a failed type
     * detection and a type that is rejected.
     */
    ERR_IDENTITY_DOCUMENTTYPE_NOT_FOUND {
        @Override
        public String toString() {
            return "ERR_IDENTITY_DOCUMENTTYPE_NOT_FOUND";
        }
    },
    ERR_IDENTITY_DOCUMENT_NOT_FOUND {
        @Override
        public String toString() {
            return "ERR_IDENTITY_DOCUMENT_NOT_FOUND";
        }
    },
    ERR_IDENTITY_ENTITY_SCHEMA_NOT_FOUND {
        @Override
        public String toString() {
            return "ERR_IDENTITY_ENTITY_SCHEMA_NOT_FOUND";
        }
    },
    ERR_IDENTITY_DOCUMENTTYPE_DETECTION_FAILED {
        @Override
        public String toString() {
            return "ERR_IDENTITY_DOCUMENTTYPE_DETECTION_FAILED";
        }
    },
    ERR_IDENTITY_DOCUMENTTYPE_ERROR {
        @Override
        public String toString() {
            return "ERR_IDENTITY_DOCUMENTTYPE_ERROR";
        }
    },
    /**
     * These codes report request validation failures, for the whole request or for a single
     * reference ID.
     */
    ERR_IDENTITY_INVALID_REQUEST {
        @Override
        public String toString() {
            return "ERR_IDENTITY_INVALID_REQUEST";
        }
    },
    ERR_IDENTITY_INVALID_DOCUMENTTYPE {
        @Override
        public String toString() {
            return "ERR_IDENTITY_INVALID_DOCUMENTTYPE";
        }
    },
    ERR_IDENTITY_INVALID_REFERENCE_ID {
        @Override
        public String toString() {
            return "ERR_IDENTITY_INVALID_REFERENCE_ID";
        }
    },
    /**
     * This code reports that a resolve operation ran past its time limit.
     */
    ERR_IDENTITY_RESOLVE_TIMEOUT {
        @Override
        public String toString() {
            return "ERR_IDENTITY_RESOLVE_TIMEOUT";
        }
    },
    /**
     * These codes cover ingest job lookups, for a whole job and for one item within it.
     */
    ERR_IDENTITY_INGEST_JOB_ITEM_NOT_FOUND {
        @Override
        public String toString() {
            return "ERR_IDENTITY_INGEST_JOB_ITEM_NOT_FOUND";
        }
    },
    ERR_IDENTITY_INGEST_JOB_NOT_FOUND {
        @Override
        public String toString() {
            return "ERR_IDENTITY_INGEST_JOB_NOT_FOUND";
        }
    },
    /**
     * These codes cover reference records: an unknown failure, failed create, update and delete
     * operations, and a lookup that finds nothing.
     */
    ERR_IDENTITY_UNKNOWN_REFERENCE_ERROR {
        @Override
        public String toString() {
            return "ERR_IDENTITY_UNKNOWN_REFERENCE_ERROR";
        }
    },
    ERR_IDENTITY_CREATE_REFERENCE_FAILED {
        @Override
        public String toString() {
            return "ERR_IDENTITY_CREATE_REFERENCE_FAILED";
        }
    },
    ERR_IDENTITY_UPDATE_REFERENCE_FAILED {
        @Override
        public String toString() {
            return "ERR_IDENTITY_UPDATE_REFERENCE_FAILED";
        }
    },
    ERR_IDENTITY_DELETE_REFERENCE_FAILED {
        @Override
        public String toString() {
            return "ERR_IDENTITY_DELETE_REFERENCE_FAILED";
        }
    },
    ERR_IDENTITY_REFERENCE_NOT_FOUND {
        @Override
        public String toString() {
            return "ERR_IDENTITY_REFERENCE_NOT_FOUND";
        }
    },
    /**
     * These codes cover creating identities, along with an unknown identity failure and an
     * unsupported pairwise operation.
     */
    ERR_IDENTITY_CREATE_IDENTITY_FAILED {
        @Override
        public String toString() {
            return "ERR_IDENTITY_CREATE_IDENTITY_FAILED";
        }
    },
    ERR_IDENTITY_UNKNOWN_IDENTITY_ERROR {
        @Override
        public String toString() {
            return "ERR_IDENTITY_UNKNOWN_IDENTITY_ERROR";
        }
    },
    ERR_IDENTITY_UNSUPPORTED_PAIRWISE_ERROR {
        @Override
        public String toString() {
            return "ERR_IDENTITY_UNSUPPORTED_PAIRWISE_ERROR";
        }
    },
    /**
     * From here on the codes carry the MATCH_STUDIO prefix. They cover evaluation jobs and their
     * files, index creation, project creation and index file format mismatches.
     */
    ERR_MATCH_STUDIO_EVALUATION_JOB_NOT_FOUND {
        @Override
        public String toString() {
            return "ERR_MATCH_STUDIO_EVALUATION_JOB_NOT_FOUND";
        }
    },
    ERR_MATCH_STUDIO_EVALUATION_FILE_NOT_FOUND {
        @Override
        public String toString() {
            return "ERR_MATCH_STUDIO_EVALUATION_FILE_NOT_FOUND";
        }
    },
    ERR_MATCH_STUDIO_EVALUATION_ERROR {
        @Override
        public String toString() {
            return "ERR_MATCH_STUDIO_EVALUATION_ERROR";
        }
    },
    ERR_MATCH_STUDIO_INDEX_CREATION_ERROR {
        @Override
        public String toString() {
            return "ERR_MATCH_STUDIO_INDEX_CREATION_ERROR";
        }
    },
    ERR_MATCH_STUDIO_PROJECT_CREATION_ERROR {
        @Override
        public String toString() {
            return "ERR_MATCH_STUDIO_PROJECT_CREATION_ERROR";
        }
    },
    /**
     * The trailing comma after this last constant is allowed by Java and adds no constant.
     */
    ERR_MATCH_STUDIO_INDEX_FILE_FORMAT_MISMATCH {
        @Override
        public String toString() {
            return "ERR_MATCH_STUDIO_INDEX_FILE_FORMAT_MISMATCH";
        }
    },

}
