/*
 * Decides whether the current account may edit a team. The role-based strategy must grant
 * Team:edit, and the account must either own the team or hold the admin role in the organization
 * that owns it. Unlike the delete and view voters, every path that fails either check ends in
 * DENIED, including a non-GRANTED strategy vote and an identifier that is not a UUID. The
 * identifier is parsed but not looked up as a team. Other pairs, and a null identifier, get
 * ABSTAIN.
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
        capability = "edit",
        description = """
                Someone can edit a team if the following criteria are satisfied:

                - They have a role with the Team:edit permission
                - Either they own the team being edited, either they have the 'admin' role in the organization owning the team
                """
)
public class TeamEditCapabilityVoter implements ICapabilityVoter {

    private final IAccountTeamOwnershipSearchService accountTeamOwnershipSearchService;

    private final IOrganizationTeamOwnershipSearchService organizationTeamOwnershipSearchService;

    private final IOrganizationSearchService organizationSearchService;

    private final IRoleBasedCapabilityVoterStrategy roleBasedCapabilityVoterStrategy;

    public TeamEditCapabilityVoter(IAccountTeamOwnershipSearchService accountTeamOwnershipSearchService,
                                   IOrganizationTeamOwnershipSearchService organizationTeamOwnershipSearchService,
                                   IOrganizationSearchService organizationSearchService,
                                   IRoleBasedCapabilityVoterStrategy roleBasedCapabilityVoterStrategy) {
        this.accountTeamOwnershipSearchService = Objects.requireNonNull(accountTeamOwnershipSearchService);
        this.organizationTeamOwnershipSearchService = Objects.requireNonNull(organizationTeamOwnershipSearchService);
        this.organizationSearchService = Objects.requireNonNull(organizationSearchService);
        this.roleBasedCapabilityVoterStrategy = Objects.requireNonNull(roleBasedCapabilityVoterStrategy);
    }

    @Override
    public CapabilityVote vote(String type, String identifier, String capability) {
        // Null identifiers are excluded here and get ABSTAIN rather than DENIED.
        if ("Team".equals(type) && "edit".equals(capability) && identifier != null) {
            // Provisional result; it stays GRANTED only if an ownership check below passes.
            CapabilityVote vote = this.roleBasedCapabilityVoterStrategy.vote(type, identifier, capability);

            // The cast throws if the current account id is not a UUID.
            UUID accountId = (UUID) AccountIdProvider.getCurrentAccount().getId();
            // Only parsed, not checked against existing teams, so any well-formed UUID reaches the
            // ownership queries; it is denied if neither query finds an owner.
            Optional<UUID> optionalTeamId = new UUIDParser().parse(identifier);
            if (CapabilityVote.GRANTED.equals(vote) && optionalTeamId.isPresent()) {
                UUID teamId = optionalTeamId.get();
                // Direct account ownership is checked first; the organization route applies only
                // when no account owns the team.
                Optional<AccountTeamOwnership> optionalAccountTeamOwnership = this.accountTeamOwnershipSearchService.findByTeamId(teamId);
                if (optionalAccountTeamOwnership.isEmpty()) {
                    // Missing organization ownership and a missing organization both collapse to
                    // an empty list, and an empty list means the admin check fails.
                    List<OrganizationMembership> organizationMemberships = this.organizationTeamOwnershipSearchService.findByTeamId(teamId)
                            .map(OrganizationTeamOwnership::getOwner)
                            .map(AggregateReference::getId)
                            .flatMap(this.organizationSearchService::findById)
                            .map(Organization::getMemberships)
                            .orElse(List.of());
                    // Matches the current account's memberships whose role equals "admin" exactly.
                    // For example, memberships [(A, admin)] with current account A gives true and
                    // keeps GRANTED.
                    var currentUserIsAdminOfOrganizationOwningTeam = organizationMemberships.stream()
                            .filter(organizationMembership -> organizationMembership.member().getId().equals(accountId))
                            .map(OrganizationMembership::role)
                            .anyMatch("admin"::equals);
                    if (!currentUserIsAdminOfOrganizationOwningTeam) {
                        vote = CapabilityVote.DENIED;
                    }
                } else {
                    // The team's owning account must be the current one; any other owner turns the
                    // vote into DENIED.
                    if (!optionalAccountTeamOwnership.get().getOwner().getId().equals(accountId)) {
                        vote = CapabilityVote.DENIED;
                    }
                }
            } else {
                // A DENIED or ABSTAIN strategy vote, or an identifier that is not a UUID, is
                // reported as DENIED rather than passed through.
                vote = CapabilityVote.DENIED;
            }
            return vote;
        }
        return CapabilityVote.ABSTAIN;
    }
}
