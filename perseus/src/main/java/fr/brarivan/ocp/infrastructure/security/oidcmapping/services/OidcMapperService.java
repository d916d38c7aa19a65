/*
 * Maps a user's OIDC claims onto an organisation, then onto teams within it, then hands the
 * matched teams to the cleaner service. One claim resolver, built around the caller's claim
 * getter, is shared by the organisation and team steps. Each step runs only if the one before it
 * succeeded, and failures are logged as warnings. The returned result comes from the last of the
 * organisation and team steps that ran, never from the cleanup.
 */
package fr.brarivan.ocp.infrastructure.security.oidcmapping.services;

import fr.brarivan.ocp.domain.boundedcontexts.account.IOCPUser;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Organization;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Team;
import fr.brarivan.ocp.infrastructure.security.oidcmapping.services.api.IOidcMapperService;
import fr.brarivan.ocp.infrastructure.security.oidcmapping.services.api.IOidcOrganisationMapperService;
import fr.brarivan.ocp.infrastructure.security.oidcmapping.services.api.IOidcTeamCleanerService;
import fr.brarivan.ocp.infrastructure.security.oidcmapping.services.api.IOidcTeamMapperService;
import fr.brarivan.ocp.infrastructure.security.oidcmapping.services.api.IOidcUserClaimGetter;

import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class OidcMapperService implements IOidcMapperService {

    private final IOidcOrganisationMapperService oidcOrganisationMapperService;

    private final IOidcTeamMapperService oidcTeamMapperService;

    private final IOidcTeamCleanerService oidcTeamCleanerService;

    private final Logger logger = LoggerFactory.getLogger(OidcMapperService.class);

    public OidcMapperService(
            final IOidcOrganisationMapperService oidcOrganisationMapperService,
            final IOidcTeamMapperService oidcTeamMapperService,
            final IOidcTeamCleanerService oidcTeamCleanerService) {
        this.oidcOrganisationMapperService = Objects.requireNonNull(oidcOrganisationMapperService);
        this.oidcTeamMapperService = Objects.requireNonNull(oidcTeamMapperService);
        this.oidcTeamCleanerService = Objects.requireNonNull(oidcTeamCleanerService);
    }

    @Override
    public IResult<?> initialize(IOCPUser ocpUser, IOidcUserClaimGetter claimGetter) {
        IResult<?> response;
        // Mapping runs only for a non-null user when both mappers are configured. If either mapper
        // lacks a claim key, nothing is mapped, and the else branch logs both flags.
        if (ocpUser != null && this.oidcOrganisationMapperService.mapperConfigured()
                && this.oidcTeamMapperService.mapperConfigured()) {
            OidcMapperClaimResolver oidcMapperClaimResolver = new OidcMapperClaimResolver(claimGetter);
            IResult<Organization> organisationResponse = this.oidcOrganisationMapperService
                    .findMatchingOidcOrganisation(oidcMapperClaimResolver, ocpUser.getAccountId());
            // A Failure from the organisation step is returned as is; on success, it is replaced
            // by the team result below.
            response = organisationResponse;
            if (organisationResponse instanceof Success<Organization> organisationSuccces) {
                Organization organisation = organisationSuccces.data();
                if (this.logger.isTraceEnabled()) {
                    this.logger.trace("Used Organisation : {}", organisation.getName());
                }

                // The team mapper works from the same resolver, the organisation just resolved and
                // the user's account id.
                IResult<List<Team>> teamsResponse = this.oidcTeamMapperService.findAndCreateMatchingOidcTeam(
                        oidcMapperClaimResolver, organisation, ocpUser.getAccountId());
                if (teamsResponse instanceof Failure<List<Team>> failure) {
                    this.logger.warn("Error to map OIDC Teams: {}", failure.message());
                }
                if (teamsResponse instanceof Success<List<Team>> success) {
                    if (this.logger.isTraceEnabled()) {
                        this.logger.trace("Founded Teams : {}",
                                success.data().stream().map(Team::getName).toList());
                    }

                    // Cleanup runs only after a successful team match and receives the matched
                    // list. Its outcome is logged and never changes the returned result.
                    IResult<List<Team>> teamsRemoved = this.oidcTeamCleanerService.removeUnallowedTeams(success.data(),
                            organisation, ocpUser.getAccountId());
                    if (teamsRemoved instanceof Failure<List<Team>> failure) {
                        this.logger.warn("Error to remove not allowed OIDC Teams: {}", failure.message());
                    }
                    if (teamsRemoved instanceof Success<List<Team>> sucessRemove && this.logger.isTraceEnabled()) {
                        this.logger.trace("Founded Removed : {}",
                                sucessRemove.data().stream().map(Team::getName).toList());
                    }
                }

                // A team Failure is returned even though the organisation step succeeded, so
                // callers see the team error message.
                response = teamsResponse;
            } else if (organisationResponse instanceof Failure<?> failure) {
                this.logger.warn("Error to map OIDC Organisation: {}", failure.message());
            }
        } else {
            this.logger.info("OIDC Mapping not enable because of Organisation mapping enable is "
                    + this.oidcOrganisationMapperService.mapperConfigured() + " and Team mapping enable is "
                    + this.oidcTeamMapperService.mapperConfigured());
            // Disabled mapping counts as success with null data, so callers do not treat it as an
            // error.
            response = new Success<>(null);
        }
        return response;
    }

}
