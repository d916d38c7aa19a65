/*
 * Supplies the user-facing message strings shared by the domain services, some of them built from
 * an owner name or a length limit. The nested NoOp implementation returns an empty string from
 * each of its eleven methods.
 */
package fr.brarivan.ocp.domain.services.api;

/**
 * Messages used in multiples places of OCP.
 * 
 */
public interface IOCPMessageService {

    String alreadyExists();

    String notFound();

    String badRequest();

    String unauthorized();

    String cannotBeBlank();

    String unexpectedError();

    String latestRevisionNotDeletable();

    /**
     * Receives the name as the caller gave it, before normalization.
     */
    String notValidOwnerName(String ownerName);
    String tooLongName(int ownerNameLength);

    String urlResult(String ownerName);
    /**
     * Receives the normalized name, used when normalization changed the caller's input.
     */
    String slightlyChangedUrlResult(String ownerName);

    /**
     * Fallback with no text for any message, so callers that rely on it get empty failure and
     * success messages.
     */
    class NoOp implements IOCPMessageService {

        @Override
        public String alreadyExists() {
            return "";
        }

        @Override
        public String notFound() {
            return "";
        }

        @Override
        public String badRequest() {
            return "";
        }

        @Override
        public String unauthorized() {
            return "";
        }

        @Override
        public String cannotBeBlank() {
            return "";
        }

        @Override
        public String unexpectedError() {
            return "";
        }

        @Override
        public String latestRevisionNotDeletable() {
            return "";
        }

        @Override
        public String notValidOwnerName(String ownerName) {
            return "";
        }

        @Override
        public String tooLongName(int ownerNameLength) {
            return "";
        }

        @Override
        public String urlResult(String ownerName) {
            return "";
        }

        @Override
        public String slightlyChangedUrlResult(String ownerName) {
            return "";
        }
    }
}
