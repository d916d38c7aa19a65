package fr.brarivan.perseus.server.app.licenses;

import fr.brarivan.ocp.application.license.dto.AssignTokenInput;
import fr.brarivan.ocp.application.license.dto.PrivilegeDTO;
import fr.brarivan.ocp.application.license.services.api.IPrivilegeApplicationService;
import fr.brarivan.ocp.application.license.services.api.ITokenApplicationService;
import fr.brarivan.ocp.domain.boundedcontexts.account.IOCPUser;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.license.License;
import fr.brarivan.ocp.domain.boundedcontexts.license.Token;
import fr.brarivan.ocp.domain.boundedcontexts.license.repositories.IPrivilegeRepository;
import fr.brarivan.ocp.domain.boundedcontexts.license.services.api.ILicenseSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.license.services.api.ITokenSearchService;
import fr.brarivan.ocp.infrastructure.security.OCPOidcUser;
import fr.brarivan.ocp.infrastructure.security.OCPUser;
import fr.brarivan.perseus.server.common.security.PerseusSystemUser;

import java.security.Principal;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IPayload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.event.EventListener;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.event.AuthenticationSuccessEvent;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * This Spring service gets notified when a user logs in and assigns
 * automatically an available token with the sole privilege 'Read' if and only if possible.
 * Assigning the token only has effect if there is no other token already assigned to the user.
 * Logs success or failure or assignment.
 * <p>
 * This service is enabled if and only if property 'perseus.license.auto.assign.read.on.login'
 * is set to 'true'. By default it is disabled.
 */
@Component
@ConditionalOnProperty(
    prefix = "perseus.license",
    name = "auto.assign.read.on.login",
    havingValue = "true")
public class AssignReadLicenseOnLogin {

    private static final Logger LOG = LoggerFactory.getLogger(AssignReadLicenseOnLogin.class);

    private final ILicenseSearchService licenseSearchService;

    private final IPrivilegeApplicationService privilegeApplicationService;

    private final IPrivilegeRepository privilegeRepository;

    private final ITokenSearchService tokenSearchService;

    private final ITokenApplicationService tokenApplicationService;

    private final IAccountSearchService accountSearchService;

    /**
     * Constructor
     *
     * @param licenseSearchService       the service that allows reading licenses
     * @param privilegeApplicationService the service that allows reading privileges assigned to an
     *                                   account
     * @param privilegeRepository        the service that allows reading all privileges
     * @param tokenSearchService            the service that allows reading tokens
     * @param tokenApplicationService           the service that allows assigning tokens
     * @param accountSearchService       the service that allows read account information
     */
    public AssignReadLicenseOnLogin(
        ILicenseSearchService licenseSearchService,
        IPrivilegeApplicationService privilegeApplicationService,
        IPrivilegeRepository privilegeRepository,
        ITokenSearchService tokenSearchService,
        ITokenApplicationService tokenApplicationService,
        IAccountSearchService accountSearchService) {

        this.licenseSearchService = Objects.requireNonNull(licenseSearchService);
        this.privilegeApplicationService = Objects.requireNonNull(privilegeApplicationService);
        this.privilegeRepository = Objects.requireNonNull(privilegeRepository);
        this.tokenSearchService = Objects.requireNonNull(tokenSearchService);
        this.tokenApplicationService = Objects.requireNonNull(tokenApplicationService);
        this.accountSearchService = Objects.requireNonNull(accountSearchService);
    }

    /**
     * Runs synchronously on the login thread for every successful authentication, so each lookup
     * below adds to login time; failures are logged, never rethrown as login errors.
     */
    @EventListener
    public void onLogin(AuthenticationSuccessEvent event) {

        Object principal = event.getAuthentication().getPrincipal();
        // Only these two principal types carry an account id; any other principal, such as one
        // built elsewhere for internal use, is ignored.
        if (principal instanceof OCPUser || principal instanceof OCPOidcUser) {
            // Both accepted types are cast to IOCPUser, so each must implement it or this cast
            // throws at login.
            IOCPUser ocpUser = (IOCPUser) principal;

            // Exclude admin users
            if (!event.getAuthentication().getAuthorities().stream()
                .anyMatch(ga -> "ROLE_Server Admin".equals(ga.getAuthority()))) {

                // Save the current authentication so it can be restored afterwards
                final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
                // The finally block must restore the saved authentication even if a lookup or
                // assignment throws, otherwise the user's session would keep the system admin
                // identity.
                try {
                    // Run as the system account
                    this.accountSearchService.findByUsername("system")
                        .ifPresent(systemAccount -> {
                            // If no account named "system" exists, nothing is replaced and the
                            // lookups below run under the logging-in user's own authentication.
                            Authentication systemAuthentication = new UsernamePasswordAuthenticationToken(new PerseusSystemUser(systemAccount.getId()), List.of(),
                                List.of(new SimpleGrantedAuthority("ROLE_Server Admin")));

                            // Swaps the thread's current context in place, which is why the prior
                            // authentication is captured before the try block.
                            SecurityContextHolder.getContext().setAuthentication(systemAuthentication);
                        });

                    if (LOG.isDebugEnabled()) {
                        LOG.debug(String.format(
                            "%s - Received AuthenticationSuccessEvent, checking if 'Read' privilege is missing and can be automatically assigned.",
                            ocpUser.getUsername()));
                    }

                    // Assign 'Read' privilege if and only if no privilege is already assigned to user
                    List<PrivilegeDTO> privileges = this.privilegeApplicationService.findAllByAccountId(ocpUser.getAccountId());
                    // Any existing privilege, not only 'Read', blocks assignment, so a user
                    // holding only other privileges never gets 'Read' here.
                    if (privileges.isEmpty()) {
                        this.onLoginWithNoPrivilege(ocpUser);
                    }
                } finally {
                    // Restore whatever security context was used
                    SecurityContextHolder.getContext().setAuthentication(authentication);
                }
            }
        }
    }

    /**
     * Invoked when a user logs in and no privilege has been assigned to that user.
     * Assign 'Read' privilege if possible.
     *
     * @param ocpUser user that logs in
     */
    private void onLoginWithNoPrivilege(IOCPUser ocpUser) {
        // Matches the privilege by its exact name "Read"; if none exists, the same no-token error
        // is logged as when no token is free.
        IPayload payload = this.privilegeRepository.findAll().stream()
            .filter(priv -> "Read".equals(priv.getName()))
            .findFirst()
            .map(readPrivilege -> this.onLoginWithNoPrivilege(ocpUser, readPrivilege.getId()))
            .orElseGet(() -> noTokenAvailableErrorPayload(ocpUser));

        // While this runs, the context still holds the system authentication, so the first logged
        // name is normally the system principal, falling back to the username only when no
        // authentication is set.
        if (payload instanceof ErrorPayload errorPayload) {
            LOG.warn(String.format(
                "%s - Received AuthenticationSuccessEvent, assigning 'Read' privilege on newly created"
                    + " account '%s' for user '%s' failed: %s",
                Optional.ofNullable(SecurityContextHolder.getContext().getAuthentication()).map(Principal::getName).orElse(ocpUser.getUsername()),
                ocpUser.getAccountId(),
                ocpUser.getUsername(),
                errorPayload.message()));
        } else {
            LOG.info(String.format(
                "%s - Received AuthenticationSuccessEvent, assigning 'Read' privilege on newly created"
                    + " account '%s' for user '%s' successful.",
                ocpUser.getUsername(),
                ocpUser.getAccountId(),
                ocpUser.getUsername()));
        }

    }

    /**
     * Invoked when a user logs in and no privilege has been assigned to that user.
     * Assign 'Read' privilege if possible.
     *
     * @param ocpUser user that logs in
     * @param readPrivilegeID the ID of the 'Read' privilege
     * @return the payload
     */
    private IPayload onLoginWithNoPrivilege(IOCPUser ocpUser, String readPrivilegeID) {

        // Find the first available token with the unique 'Read' privilege
        Page<License> allLicenses = this.licenseSearchService.findAll(Pageable.unpaged());

        // Scans tokens of every license in license order and takes the first eligible one, so
        // which license is consumed depends on that order.
        return allLicenses.stream()
            .flatMap(lic -> this.tokenSearchService.findAllByLicenseId(lic.getId()).stream())
            .filter(token -> tokenHasOnlyPrivilege(token, readPrivilegeID))
            .filter(this::tokenCanBeAssigned)
            .findFirst()
            .map(availableToken -> {
                // Assign it to the user
                return this.tokenApplicationService.assignToken(new AssignTokenInput(UUID.randomUUID(), availableToken.getId(), ocpUser.getUsername()));
            })
            .orElseGet(() -> {
                // Reached when no license has a token that is both Read-only and assignable.
                return noTokenAvailableErrorPayload(ocpUser);
            });
    }

    /**
     * Test if the given token can be assigned.
     *
     * @param token the token
     * @return <code>true</code> if and only if the token can be assigned
     */
    private boolean tokenCanBeAssigned(Token token) {
        // A single instant is used for both bounds so start and end are checked against the same
        // time.
        Instant now = Instant.now();
        // Start and end bounds are exclusive: a token whose start or end equals now is rejected.
        // Example: 3 assignments out of a total of 3 means full.
        return token.getAssignments().size() < token.getTotalTokenCount()
            && token.getStartDate().isBefore(now)
            && token.getEndDate().isAfter(now);
    }

    /**
     * Test if the given token has only one privilege: the one identified by <code>readPrivilegeID</code>
     *
     * @param token the token
     * @param readPrivilegeID the id of the reader privilege
     * @return <code>true</code> if and only if the given token only has the reader privilege
     */
    private boolean tokenHasOnlyPrivilege(Token token, String readPrivilegeID) {
        // A token granting Read plus any other privilege is skipped, so auto-assignment never
        // grants more than Read.
        return token.getPrivileges().size() == 1 && readPrivilegeID.equals(token.getPrivileges().iterator().next().getPrivilege().getId());
    }

    /**
     * Returned both when the 'Read' privilege is missing and when no token is free, so the log
     * cannot tell the two cases apart.
     */
    private ErrorPayload noTokenAvailableErrorPayload(IOCPUser ocpUser) {
        return new ErrorPayload(UUID.randomUUID(),
            String.format("%s - No token with privilege 'Read' is available. User can log in but will not"
                + " be able to access or edit any information on the server.", ocpUser.getUsername()));
    }

}
