/*
 * Authenticates OIDC logins by first letting Spring's OidcUserService build the user, then
 * matching its username claim to a local account. An existing enabled account gets the provider
 * subject recorded if it is new. A missing account is created from the same claims. On every path
 * that does not throw, the user is wrapped in an OCPOidcUser carrying the account id. The mapper
 * service then initializes groups and claims for that wrapped user. The method is declared
 * transactional, so the account lookup, metadata write or account creation, and mapping run in one
 * Spring-managed transaction.
 */
package fr.brarivan.ocp.infrastructure.security;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.IOCPUser;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountCreationService;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountUpdateService;
import fr.brarivan.ocp.domain.services.api.IOCPMessageService;
import fr.brarivan.ocp.infrastructure.security.oidcmapping.OidcUserClaimGetter;
import fr.brarivan.ocp.infrastructure.security.oidcmapping.services.api.IOidcMapperService;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.security.oauth2.client.oidc.userinfo.OidcUserRequest;
import org.springframework.security.oauth2.client.oidc.userinfo.OidcUserService;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2Error;
import org.springframework.security.oauth2.core.oidc.user.DefaultOidcUser;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Links OIDC logins to local accounts by username, creating the account on first login.
 */
@Service
public class OCPOidcUserService extends OidcUserService {

    /**
     * Standard OIDC subject claim: the provider's stable identifier for the user.
     */
    private static final String OAUTH2_SUBJECT_ATTRIBUTE = "sub";

    private final IAccountSearchService accountSearchService;

    private final IAccountCreationService accountCreationService;

    private final IAccountUpdateService accountUpdateService;

    private final IOidcMapperService oidcMapperService;

    private final IOCPMessageService messageService;

    /**
     * Each collaborator is required; a null argument fails construction with a
     * NullPointerException.
     */
    public OCPOidcUserService(IAccountSearchService accountSearchService, IAccountCreationService accountCreationService, IAccountUpdateService accountUpdateService, IOidcMapperService oidcMapperService, IOCPMessageService messageService) {
        this.accountSearchService = Objects.requireNonNull(accountSearchService);
        this.accountCreationService = Objects.requireNonNull(accountCreationService);
        this.accountUpdateService = Objects.requireNonNull(accountUpdateService);
        this.oidcMapperService = Objects.requireNonNull(oidcMapperService);
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    @Transactional
    public OidcUser loadUser(OidcUserRequest userRequest) throws OAuth2AuthenticationException {
        // The parent builds the OidcUser from the ID token and, where configured, the user-info
        // endpoint; all claims read below come from it.
        var oidcUser = super.loadUser(userRequest);

        final String registrationId = userRequest.getClientRegistration().getRegistrationId();
        // The subject claim is stored with the registration id to record which provider identity
        // belongs to the account.
        final String oauth2Id = oidcUser.getClaim(OAUTH2_SUBJECT_ATTRIBUTE);
        final var providerDetails = userRequest.getClientRegistration().getProviderDetails();
        // The claim holding the username is chosen per client registration, so different providers
        // can supply it under different claim names.
        final var userNameAttributeName = providerDetails.getUserInfoEndpoint().getUserNameAttributeName();
        // The cast fails with a ClassCastException if the provider sends a non-string value under
        // that claim.
        final var username = (String) oidcUser.getClaim(userNameAttributeName);

        // The "system" account is excluded, so an OIDC login with that username goes down the
        // account creation path instead.
        final Optional<Account> optionalAccount = this.accountSearchService.findByUsername(username).filter(account -> !account.getUsername().equals("system"));
        if (optionalAccount.isPresent()) {
            final var account = optionalAccount.get();
            // Disabled accounts are refused before any metadata is added.
            if (!account.isEnabled()) {
                // The message service's text is passed as the OAuth2 error code of the exception.
                throw new OAuth2AuthenticationException(this.messageService.unauthorized());
            }

            final boolean hasBeenAssociatedWithTheOauth2Provider = account.getOAuth2Metadata().stream()
                    .anyMatch(oAuth2Metadata -> oAuth2Metadata.getRegistrationId().equals(registrationId) && oAuth2Metadata.getOAuth2Id().equals(oauth2Id));
            // Metadata is added only once per registration id and subject pair.
            if (!hasBeenAssociatedWithTheOauth2Provider) {
                // The account is addressed by username, with a fresh random id for this
                // authentication event.
                this.accountUpdateService.addOAuth2Metadata(new OAuth2AuthenticationPerformed(UUID.randomUUID()), username, registrationId, oauth2Id);
            }
            // The account id travels with the authenticated principal from here on.
            oidcUser = new OCPOidcUser(account.getId(), oidcUser);
        } else {
            IResult<Account> result = new Failure<>(this.messageService.unexpectedError());
            // The account is created with the same username, registration id and subject, so a
            // later login from this provider takes the existing-account path and skips adding
            // metadata.
            result = this.accountCreationService.createOAuthBasedAccount(new OAuth2AuthenticationPerformed(UUID.randomUUID()), username, registrationId, oauth2Id);
            // If creation fails, the login is rejected.
            if (result instanceof Success<Account> success) {
                // The id comes from the newly created account in the success payload.
                oidcUser = new OCPOidcUser(success.data().getId(), oidcUser);
            } else {
                throw new OAuth2AuthenticationException(this.messageService.unexpectedError());
            }
        }

        // Group and claim mapping runs only for users wrapped with an account id whose delegate is
        // a DefaultOidcUser; a mapping failure rejects the login with "invalid_group".
        if (oidcUser instanceof IOCPUser ocpUser && ocpUser.getDelegate() instanceof DefaultOidcUser defaultOidcUser) {
            // Claims are read from the delegate DefaultOidcUser through the claim getter adapter.
            var result = this.oidcMapperService.initialize(ocpUser, new OidcUserClaimGetter(defaultOidcUser));
            if (result instanceof Failure<?> errorResult) {
                // The failure message becomes the error description alongside the fixed error
                // code.
                throw new OAuth2AuthenticationException(new OAuth2Error("invalid_group"), errorResult.message());
            }
        }

        // The returned user is an OCPOidcUser, so downstream code can read the local account id.
        return oidcUser;
    }

}
