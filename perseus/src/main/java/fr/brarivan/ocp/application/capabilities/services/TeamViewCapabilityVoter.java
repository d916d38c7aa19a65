/*
 * Decides whether the current account may view a team. It follows the same steps as the team
 * delete voter, with Team:view in place of Team:delete. The role-based strategy must grant first,
 * and then the account must own the team or be an admin of its owning organization. Failing
 * ownership narrows GRANTED to DENIED, while any other strategy vote passes through unchanged.
 * Other pairs, and a null identifier, get ABSTAIN.
 */
package fr.brarivan.ocp.application.capabilities.services;

import fr.brarivan.ocp.application.capabilities.CapabilityVoter;
import fr.brarivan.ocp.application.capabilities.services.strategies.api.IRoleBasedCapabilityVoterStrategy;
import fr.brarivan.ocp.domain.boundedcontexts.account.AccountIdProvider;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.AccountTeamOwnership;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Organization;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.OrganizationMembership;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.OrganizationTeamOwnership;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IAccountTeamOwnershipSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IOrganizationSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IOrganizationTeamOwnershipSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.ITeamSearchService;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.web.application.UUIDParser;
import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityVoter;
import org.springframework.data.jdbc.core.mapping.AggregateReference;

@CapabilityVoter(
        type = "Team",
        capability = "view",
        description = """
                Someone can view a team if the following criteria are satisfied:

                - They have a role with the Team:view permission
                - Either they own the team being edited, either they have the 'admin' role in the organization owning the team
                """
)
public class TeamViewCapabilityVoter implements ICapabilityVoter {

    private final IAccountTeamOwnershipSearchService accountTeamOwnershipSearchService;

    private final IOrganizationTeamOwnershipSearchService organizationTeamOwnershipSearchService;

    private final IOrganizationSearchService organizationSearchService;

    private final IRoleBasedCapabilityVoterStrategy roleBasedCapabilityVoterStrategy;

    private final ITeamSearchService teamSearchService;

    public TeamViewCapabilityVoter(IAccountTeamOwnershipSearchService accountTeamOwnershipSearchService, IOrganizationTeamOwnershipSearchService organizationTeamOwnershipSearchService, IOrganizationSearchService organizationSearchService, IRoleBasedCapabilityVoterStrategy roleBasedCapabilityVoterStrategy, ITeamSearchService teamSearchService) {
        this.accountTeamOwnershipSearchService = Objects.requireNonNull(accountTeamOwnershipSearchService);
        this.organizationTeamOwnershipSearchService = Objects.requireNonNull(organizationTeamOwnershipSearchService);
        this.organizationSearchService = Objects.requireNonNull(organizationSearchService);
        this.roleBasedCapabilityVoterStrategy = Objects.requireNonNull(roleBasedCapabilityVoterStrategy);
        this.teamSearchService = Objects.requireNonNull(teamSearchService);
    }

    @Override
    public CapabilityVote vote(String type, String identifier, String capability) {
        // Requiring a non-null identifier sends requests without one to ABSTAIN.
        if ("Team".equals(type) && "view".equals(capability) && identifier != null) {
            // Initial result taken from the role permission; later steps may only replace it with
            // DENIED.
            CapabilityVote vote = this.roleBasedCapabilityVoterStrategy.vote(type, identifier, capability);

            // The cast throws if the current account id is not a UUID.
            UUID accountId = (UUID) AccountIdProvider.getCurrentAccount().getId();
            // Empty when the identifier does not parse or names no stored team; then no ownership
            // check runs and the strategy's vote is returned as is.
            Optional<UUID> optionalTeamId = new UUIDParser().parse(identifier)
                    .filter(id -> this.teamSearchService.findById(id).isPresent());
            // Lookups run only on a GRANTED vote, so accounts without the role permission cost no
            // ownership queries.
            if (CapabilityVote.GRANTED.equals(vote) && optionalTeamId.isPresent()) {
                UUID teamId = optionalTeamId.get();
                // An account owner, when present, decides alone; the organization path is
                // consulted only for teams with no account owner.
                Optional<AccountTeamOwnership> optionalAccountTeamOwnership = this.accountTeamOwnershipSearchService.findByTeamId(teamId);
                if (optionalAccountTeamOwnership.isEmpty()) {
                    // A team with no organization ownership, or whose organization is not found,
                    // yields an empty membership list and so is denied.
                    List<OrganizationMembership> organizationMemberships = this.organizationTeamOwnershipSearchService.findByTeamId(teamId)
                            .map(OrganizationTeamOwnership::getOwner)
                            .map(AggregateReference::getId)
                            .flatMap(this.organizationSearchService::findById)
                            .map(Organization::getMemberships)
                            .orElse(List.of());
                    // Looks only at memberships of the current account and needs the exact role
                    // "admin". For example, [(A, admin)] for account A is true, while [(A,
                    // member)] is false and leads to DENIED.
                    var currentUserIsAdminOfOrganizationOwningTeam = organizationMemberships.stream()
                            .filter(organizationMembership -> organizationMembership.member().getId().equals(accountId))
                            .map(OrganizationMembership::role)
                            .anyMatch("admin"::equals);
                    if (!currentUserIsAdminOfOrganizationOwningTeam) {
                        vote = CapabilityVote.DENIED;
                    }
                } else {
                    // Comparing owner and current account ids: any mismatch denies, even when the
                    // role granted view.
                    if (!optionalAccountTeamOwnership.get().getOwner().getId().equals(accountId)) {
                        vote = CapabilityVote.DENIED;
                    }
                }
            }
            // Either the strategy's vote or DENIED; this method never turns a non-GRANTED vote
            // into GRANTED.
            return vote;
        }
        return CapabilityVote.ABSTAIN;
    }
}
