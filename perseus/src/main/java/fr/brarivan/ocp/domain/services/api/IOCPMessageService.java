package fr.brarivan.ocp.domain.services.api;

/**
 * Messages service.
 *
 */
public interface IOCPMessageService {

    /**
     * Already exists.
     * 
     * @return The message
     */
    String alreadyExists();

    /**
     * Not found.
     * 
     * @return The message
     */
    String notFound();

    /**
     * Bad request.
     * 
     * @return The message
     */
    String badRequest();

    /**
     * Unauthorized.
     * 
     * @return The message
     */
    String unauthorized();

    /**
     * Forbidden.
     * 
     * @return The message
     */
    String forbidden();

    /**
     * Cannot be blank.
     * 
     * @return The message
     */
    String cannotBeBlank();

    /**
     * Role cannot be empty.
     * 
     * @return The message
     */
    String roleCannotBeEmpty();

    /**
     * Role not found.
     * 
     * @return The message
     */
    String roleNotFound();

    /**
     * Account not found.
     * 
     * @return The message
     */
    String accountNotFound();

    /**
     * Unexpected error.
     * 
     * @return The message
     */
    String unexpectedError();

    /**
     * Latest revision not deletable.
     * 
     * @return The message
     */
    String latestRevisionNotDeletable();

    /**
     * Too long name.
     * 
     * @return The message
     */
    String tooLongName(int nameLength);

    /**
     * Owner name available.
     * 
     * @return the message
     */
    String ownerNameAvailable();

    /**
     * Cannot remove the last organization admin.
     * 
     * @return The message
     */
    String cannotRemoveTheLastOrganizationAdmin();

    /**
     * Cannot add a non-organization-member in a team.
     * 
     * @return The message
     */
    String cannotAddNonOrganizationMemberInTeam();

    /**
     * Cannot change the role of the last organization admin.
     * 
     * @return The message.
     */
    String cannotChangeTheLastOrganizationAdminRole();

    /**
     * Cannot change our own role.
     * 
     * @return The message
     */
    String cannotChangeOurOwnRole();

    /**
     * Credentials login system.
     * 
     * @return The message
     */
    String credentialsLoginSystem();

    /**
     * Credentials.
     * 
     * @return The message
     */
    String credentials();

    /**
     * Redirect to identity provider.
     * 
     * @return The message
     */
    String redirectToIdentityProvider();

    /**
     * Sign in with.
     * 
     * @param clientId
     *            The client id
     * @return The message
     */
    String signinWith(String clientId);

    /**
     * Sign in.
     * 
     * @return The message
     */
    String signin();
    
    /**
     * Not enough tokens for role.
     * 
     * @param roleName 
     *            The role name
     * @return The message
     */
    String notEnoughTokensForRole(String roleName);

    /**
     * Already have a token in target for role.
     * 
     * @param roleName 
     *            The role name
     * @return The message
     */
    String alreadyHaveTokenInTargetForRole(String roleName);
    
    /**
     * Invalid license.
     * 
     * @return The message
     */
    String invalidLicense();


    /**
     * Implementation that returns an empty string for every message. Any code that tells failures
     * apart by message text sees the same value for all of them when this is in use, so callers
     * must rely on the result type instead. It needs no setup and holds no state, which makes it
     * usable wherever a message service is required but the wording does not matter. Parameters
     * such as the name length, client id or role name are accepted and ignored, so no caller input
     * ever appears in its output. Each method must stay in step with the interface: adding a
     * message to the interface requires a matching override here, otherwise this class no longer
     * compiles. Returning an empty string rather than null keeps callers that concatenate or
     * compare messages from failing, which the owner name check relies on when it wraps these
     * strings in failures and successes.
     */
    public static class NoOp implements IOCPMessageService {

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
        public String forbidden() {
            return "";
        }

        @Override
        public String cannotBeBlank() {
            return "";
        }

        @Override
        public String roleCannotBeEmpty() {
            return "";
        }

        @Override
        public String roleNotFound() {
            return "";
        }

        @Override
        public String accountNotFound() {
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

        /**
         * The limit passed in is not included in the returned text.
         */
        @Override
        public String tooLongName(int ownerNameLength) {
            return "";
        }

        @Override
        public String ownerNameAvailable() {
            return "";
        }

        @Override
        public String cannotRemoveTheLastOrganizationAdmin() {
            return "";
        }

        @Override
        public String cannotAddNonOrganizationMemberInTeam() {
            return "";
        }

        @Override
        public String cannotChangeTheLastOrganizationAdminRole() {
            return "";
        }

        @Override
        public String cannotChangeOurOwnRole() {
            return "";
        }

        @Override
        public String credentialsLoginSystem() {
            return "";
        }

        @Override
        public String credentials() {
            return "";
        }

        @Override
        public String redirectToIdentityProvider() {
            return "";
        }

        @Override
        public String signinWith(String clientId) {
            return "";
        }

        @Override
        public String signin() {
            return "";
        }

        @Override
        public String notEnoughTokensForRole(String roleName) {
            return "";
        }

        @Override
        public String alreadyHaveTokenInTargetForRole(String roleName) {
            return "";
        }

        @Override
        public String invalidLicense() {
            return "";
        }
        
    }

}
