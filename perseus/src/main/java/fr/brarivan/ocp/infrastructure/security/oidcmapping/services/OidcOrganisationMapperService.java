/*
 * Finds the organisation named by the user's OIDC claim, falling back to a configured default
 * name, and makes sure the user is one of its members. The name goes through the claim resolver
 * and the organisation search service. When the user is missing from the memberships, the
 * invitation runs through ExecuteAsSystemUserService under the system account. Each outcome is
 * reported as an IResult: Success with the organisation, or Failure with a message for a missing
 * claim, an unknown organisation or a failed invitation.
 */
package fr.brarivan.ocp.infrastructure.security.oidcmapping.services;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.Organization;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IOrganizationSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IOrganizationUpdateService;
import fr.brarivan.ocp.infrastructure.security.oidcmapping.configuration.OidcOrganisationMapperConfiguration;
import fr.brarivan.ocp.infrastructure.security.oidcmapping.events.OidcUserOrganisationMappingEvent;
import fr.brarivan.ocp.infrastructure.security.oidcmapping.services.api.IOidcOrganisationMapperService;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OidcOrganisationMapperService implements IOidcOrganisationMapperService {

    private final OidcOrganisationMapperConfiguration oidcOrganisationMapperConfiguration;

    private final IOrganizationSearchService organizationSearchService;

    private final IOrganizationUpdateService organizationUpdateService;

    private final ExecuteAsSystemUserService executeAsSystemUserService;

    private final Logger logger = LoggerFactory.getLogger(OidcOrganisationMapperService.class);

    public OidcOrganisationMapperService(OidcOrganisationMapperConfiguration oidcOrganisationMapperConfiguration,
            IOrganizationSearchService organizationSearchService, IOrganizationUpdateService organizationUpdateService,
            ExecuteAsSystemUserService executeAsSystemUserService) {
        this.oidcOrganisationMapperConfiguration = Objects.requireNonNull(oidcOrganisationMapperConfiguration);
        this.organizationSearchService = Objects.requireNonNull(organizationSearchService);
        this.organizationUpdateService = Objects.requireNonNull(organizationUpdateService);
        this.executeAsSystemUserService = Objects.requireNonNull(executeAsSystemUserService);
    }

    /**
     * The search and any invitation run inside one Spring-managed transaction.
     */
    @Override
    @Transactional
    public IResult<Organization> findMatchingOidcOrganisation(OidcMapperClaimResolver oidcMapperClaimResolver,
            UUID userAccountId) {
        IResult<Organization> result = null;

        // The one-argument resolveClaim applies no delimiter, so a multi-valued claim is used as
        // one whole string for the name.
        Optional<String> organisationName = oidcMapperClaimResolver
                .resolveClaim(this.oidcOrganisationMapperConfiguration.getClaimKey());
        // The default is used only when the claim is absent. A claim that names an unknown
        // organisation does not fall back to the default and fails below.
        if (organisationName.isEmpty() && this.oidcOrganisationMapperConfiguration.getDefaultValue().isPresent()) {
            organisationName = this.oidcOrganisationMapperConfiguration.getDefaultValue();
            if (this.logger.isTraceEnabled()) {
                this.logger.trace("No matching value found, using the default value : {}", organisationName);
            }
        }
        if (organisationName.isPresent()) {
            Optional<Organization> optionalOrganization = this.organizationSearchService
                    .findByName(organisationName.get());

            if (optionalOrganization.isPresent()) {
                Organization organization = optionalOrganization.get();
                if (this.logger.isTraceEnabled()) {
                    this.logger.trace("Organisation selected : {}", organization.getName());
                }

                // Success is set before the membership check, so it stands unless the invitation
                // reports a Failure.
                result = new Success<Organization>(organization);
                // Membership is matched by comparing each member's id with the account id; a user
                // already in the organisation causes no update.
                if (!organization.getMemberships().stream()
                        .anyMatch(membership -> membership.member().getId().equals(userAccountId))) {
                    if (this.logger.isTraceEnabled()) {
                        this.logger.trace("User {} is not member of the organisation {}", userAccountId,
                                organization.getName());
                    }
                    // The invitation names the organisation and uses a new random-UUID event as
                    // its cause. If execute returns null because the system account is missing,
                    // neither branch below reports it, and the Success stays.
                    IResult<Void> addMemberResult = this.executeAsSystemUserService
                            .execute(() -> this.organizationUpdateService.inviteMembers(
                                    new OidcUserOrganisationMappingEvent(UUID.randomUUID()), organization.getName(),
                                    List.of(userAccountId)));
                    if (addMemberResult instanceof Failure<Void> failure) {
                        this.logger.warn("Error adding the member in the Organisation with name "
                                + organization.getName() + " with error " + failure.message());
                        result = new Failure<Organization>("Error ading the member in the Organisation with name "
                                + organization.getName() + " with error " + failure.message());
                    } else if (this.logger.isTraceEnabled()) {
                        this.logger.trace("User {} successfully added to the organisation {}", userAccountId,
                                organization.getName());
                    }
                }
            } else {
                // Reached when a name exists, from the claim or the default, but no organisation
                // carries it.
                result = new Failure<Organization>("Unable to find the mapped Organisation with name "
                        + organisationName.orElseGet(null) + ". Please contact an administrator");
            }
        } else {
            // Reached when the claim is absent and no default value is configured.
            result = new Failure<Organization>("Unable to find the organisation mapped on OIDC Claims with key "
                    + this.oidcOrganisationMapperConfiguration.getClaimKey()
                    + ". Please contact an administrator");
        }
        return result;
    }

    /**
     * Same test as isConfigured on the configuration: the claim key is non-null.
     */
    @Override
    public boolean mapperConfigured() {
        return this.oidcOrganisationMapperConfiguration.getClaimKey() != null;
    }

}
