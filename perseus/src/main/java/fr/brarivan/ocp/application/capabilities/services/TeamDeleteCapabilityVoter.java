/*
 * Decides whether the current account may delete a team. The role-based strategy must grant
 * Team:delete, and the account must either own the team directly or hold the admin role in the
 * organization that owns it. The strategy runs first; ownership checks can only narrow its vote to
 * DENIED, never raise it to GRANTED. Other pairs, and a null identifier, get ABSTAIN.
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
        capability = "delete",
        description = """
                Someone can delete a team if the following criteria are satisfied:

                - They have a role with the Team:delete permission
                - Either they own the team being deleted, either they have the 'admin' role in the organization owning the team
                """
)
public class TeamDeleteCapabilityVoter implements ICapabilityVoter {

    private final IAccountTeamOwnershipSearchService accountTeamOwnershipSearchService;

    private final IOrganizationTeamOwnershipSearchService organizationTeamOwnershipSearchService;

    private final IOrganizationSearchService organizationSearchService;

    private final IRoleBasedCapabilityVoterStrategy roleBasedCapabilityVoterStrategy;

    private final ITeamSearchService teamSearchService;

    public TeamDeleteCapabilityVoter(IAccountTeamOwnershipSearchService accountTeamOwnershipSearchService, IOrganizationTeamOwnershipSearchService organizationTeamOwnershipSearchService, IOrganizationSearchService organizationSearchService, IRoleBasedCapabilityVoterStrategy roleBasedCapabilityVoterStrategy, ITeamSearchService teamSearchService) {
        this.accountTeamOwnershipSearchService = Objects.requireNonNull(accountTeamOwnershipSearchService);
        this.organizationTeamOwnershipSearchService = Objects.requireNonNull(organizationTeamOwnershipSearchService);
        this.organizationSearchService = Objects.requireNonNull(organizationSearchService);
        this.roleBasedCapabilityVoterStrategy = Objects.requireNonNull(roleBasedCapabilityVoterStrategy);
        this.teamSearchService = Objects.requireNonNull(teamSearchService);
    }

    @Override
    public CapabilityVote vote(String type, String identifier, String capability) {
        // A null identifier falls through to ABSTAIN instead of reaching the ownership lookups.
        if ("Team".equals(type) && "delete".equals(capability) && identifier != null) {
            // Starting value of the result; the ownership checks below can only turn it into
            // DENIED.
            CapabilityVote vote = this.roleBasedCapabilityVoterStrategy.vote(type, identifier, capability);

            // Read once so every ownership comparison below uses the same id; the cast throws if
            // the id is not a UUID.
            UUID accountId = (UUID) AccountIdProvider.getCurrentAccount().getId();
            // Empty when the identifier is not a valid UUID or when no team has that id; in both
            // cases the strategy's vote is returned unchanged.
            Optional<UUID> optionalTeamId = new UUIDParser().parse(identifier)
                    .filter(id -> this.teamSearchService.findById(id).isPresent());
            // Ownership is only checked when the role already grants access, so a DENIED or
            // ABSTAIN vote skips every lookup.
            if (CapabilityVote.GRANTED.equals(vote) && optionalTeamId.isPresent()) {
                UUID teamId = optionalTeamId.get();
                Optional<AccountTeamOwnership> optionalAccountTeamOwnership = this.accountTeamOwnershipSearchService.findByTeamId(teamId);
                // A direct account owner takes precedence; only teams without one fall back to
                // organization ownership.
                if (optionalAccountTeamOwnership.isEmpty()) {
                    // Each missing link, whether no organization ownership or no organization for
                    // the referenced id, ends in an empty list. That list makes the admin check
                    // below false and the vote DENIED.
                    List<OrganizationMembership> organizationMemberships = this.organizationTeamOwnershipSearchService.findByTeamId(teamId)
                            .map(OrganizationTeamOwnership::getOwner)
                            .map(AggregateReference::getId)
                            .flatMap(this.organizationSearchService::findById)
                            .map(Organization::getMemberships)
                            .orElse(List.of());
                    // True only if a membership of the current account has exactly the role string
                    // "admin". For memberships [(A, member), (B, admin)] and current account A,
                    // this is false.
                    var currentUserIsAdminOfOrganizationOwningTeam = organizationMemberships.stream()
                            .filter(organizationMembership -> organizationMembership.member().getId().equals(accountId))
                            .map(OrganizationMembership::role)
                            .anyMatch("admin"::equals);
                    if (!currentUserIsAdminOfOrganizationOwningTeam) {
                        vote = CapabilityVote.DENIED;
                    }
                } else {
                    // Owned by another account: for owner B and current account A the vote becomes
                    // DENIED even though the role granted it.
                    if (!optionalAccountTeamOwnership.get().getOwner().getId().equals(accountId)) {
                        vote = CapabilityVote.DENIED;
                    }
                }
            }
            return vote;
        }
        return CapabilityVote.ABSTAIN;
    }
}
