/*
 * Removes a user from the teams of an organization that are absent from a given list of allowed
 * teams. The method lists the organization's teams, keeps the ids missing from the allowed list,
 * and then, inside a call to the system-user executor, loads each of those teams and removes the
 * user wherever they are a member. Failed removals are logged and skipped rather than ending the
 * loop. Teams the user actually left are gathered in a local list, which is wrapped in a Success
 * when the executor returns null.
 */
package fr.brarivan.ocp.infrastructure.security.oidcmapping.services;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.Organization;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.OrganizationTeamOwnership;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Team;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IOrganizationTeamOwnershipSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.ITeamSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.ITeamUpdateService;
import fr.brarivan.ocp.infrastructure.security.oidcmapping.events.OidcUserTeamMappingEvent;
import fr.brarivan.ocp.infrastructure.security.oidcmapping.services.api.IOidcTeamCleanerService;

import java.util.ArrayList;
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

/**
 * Service responsible for removing users from teams that are not allowed by their OIDC claims.
 *
 * <p>
 * This service ensures that user team memberships within an organization remain consistent with
 * their identity management provider. It removes the user from teams that are not part of the
 * allowed teams specified in the OIDC claims.
 * </p>
 *
 * @see OrganizationTeamOwnership
 * @see Team
 */
@Service
public class OidcTeamCleanerService implements IOidcTeamCleanerService {

    private final IOrganizationTeamOwnershipSearchService organizationTeamOwnershipSearchService;

    private final ITeamSearchService teamSearchService;

    private final ITeamUpdateService teamUpdateService;

    /**
     * Runs the lookup-and-removal loop; whatever its execute call returns becomes the method's
     * result, unless that is null.
     */
    private final ExecuteAsSystemUserService executeAsSystemUserService;

    private final Logger logger = LoggerFactory.getLogger(OidcTeamCleanerService.class);

    public OidcTeamCleanerService(IOrganizationTeamOwnershipSearchService organizationTeamOwnershipSearchService,
            ITeamSearchService teamSearchService, ITeamUpdateService teamUpdateService, ExecuteAsSystemUserService executeAsSystemUserService) {
        this.organizationTeamOwnershipSearchService = Objects.requireNonNull(organizationTeamOwnershipSearchService);
        this.teamSearchService = Objects.requireNonNull(teamSearchService);
        this.teamUpdateService = Objects.requireNonNull(teamUpdateService);
        this.executeAsSystemUserService = Objects.requireNonNull(executeAsSystemUserService);
    }

    /**
     * Spring runs the whole body, including every removal inside the executor, in one transaction.
     */
    @Override
    @Transactional
    public IResult<List<Team>> removeUnallowedTeams(List<Team> teams, Organization organisation, UUID userAccountId) {
        IResult<List<Team>> result = null;

        List<Team> removedTeams = new ArrayList<>();

        // Team ownerships are found by organization name, not id, so the set of candidate teams
        // depends on that name.
        List<OrganizationTeamOwnership> orgTeamIdList = organizationTeamOwnershipSearchService.findAllByOrganizationName(organisation.getName());

        // Only team ids count toward the allowed set. An empty list of teams marks every team of
        // the organization as not allowed.
        List<UUID> allowedTeamIds = teams.stream().map(oidcTeam -> oidcTeam.getId()).toList();
        if (logger.isTraceEnabled()) {
            logger.trace("List of allowed Teams {}", allowedTeamIds);
        }

        List<UUID> orgTeamIds = orgTeamIdList.stream().map(orgTeam -> orgTeam.getTeam().getId()).toList();
        if (logger.isTraceEnabled()) {
            logger.trace("List of organisation Teams {}", orgTeamIds);
        }

        // Example: organization teams A, B and C with allowed teams [A] leave [B, C] to check. Any
        // allowed id that is not an organization team has no effect here.
        List<UUID> notAllowedOrgTeamIds = orgTeamIds.stream().filter(t -> !allowedTeamIds.contains(t)).toList();
        if (logger.isTraceEnabled()) {
            logger.trace("List of not allowed Teams {}", notAllowedOrgTeamIds);
        }

        IResult<List<Team>> executionResult = executeAsSystemUserService.execute(() -> {

            for (UUID teamToCheck : notAllowedOrgTeamIds) {
                // An id with no matching team is skipped without logging.
                Optional<Team> optionalTeam = teamSearchService.findById(teamToCheck);
                if (optionalTeam.isPresent()) {
                    Team team = optionalTeam.get();
                    // Membership is decided by comparing each member's id with the user account
                    // id, so teams the user never joined are left untouched.
                    if (team.getMemberships().stream().anyMatch(membership -> membership.getMember().getId().equals(userAccountId))) {
                        if (logger.isTraceEnabled()) {
                            logger.trace("User is member of the not allowed team {}", team.getName());
                        }
                        // Each removal is tagged with its own event carrying a fresh random UUID.
                        IResult<Void> removeMemberResult = this.teamUpdateService.removeMember(new OidcUserTeamMappingEvent(UUID.randomUUID()), team.getId(), userAccountId);
                        // A failed removal is only logged. The team stays out of removedTeams and
                        // the loop goes on to the next id.
                        if (removeMemberResult instanceof Failure<Void> failure) {
                            this.logger.error("Error removing the member in the Team with name " + team.getName() + " with message " + failure.message());
                        } else {
                            removedTeams.add(team);
                            if (logger.isTraceEnabled()) {
                                logger.trace("User {} successfully removed of the team {}", userAccountId, team.getName());
                            }
                        }
                    }
                }
            }
            // Returning null signals that the loop itself produced no result, so the check below
            // replaces it with the collected teams.
            return null;
        });
        // Example: if the user left B but removal from C failed, the result is Success([B]).
        if (executionResult == null) {
            executionResult = new Success<List<Team>>(removedTeams);
        }
        result = executionResult;

        return result;
    }
}
