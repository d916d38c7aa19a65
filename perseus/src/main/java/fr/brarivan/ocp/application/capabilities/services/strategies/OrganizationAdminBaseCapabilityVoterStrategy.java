/*
 * Decides a capability on an organization named by the identifier. It grants the capability only
 * to a caller who holds a role permission for that type, capability and identifier and who is a
 * member of the organization with the role "admin". It first loads the caller's account by
 * username, the caller's role ids, and the organization by name. Any missing piece (an anonymous
 * caller, no account, no roles, or an unknown organization) leaves the default DENIED. The caller
 * supplies type and capability, and this strategy never returns ABSTAIN.
 */
package fr.brarivan.ocp.application.capabilities.services.strategies;

import fr.brarivan.ocp.application.capabilities.services.strategies.api.IOrganizationAdminBaseCapabilityVoterStrategy;
import fr.brarivan.ocp.application.role.services.api.IRoleProvider;
import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Organization;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Role;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IOrganizationSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IRoleSearchService;

import java.util.Objects;
import java.util.Optional;

import org.eclipse.sirius.web.application.capability.services.CapabilityVote;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class OrganizationAdminBaseCapabilityVoterStrategy implements IOrganizationAdminBaseCapabilityVoterStrategy {

	/**
	 * Resolves the authentication name to an Account, whose id is then matched against membership
	 * member ids.
	 */
	private final IAccountSearchService accountSearchService;

	private final IRoleProvider roleProvider;

	private final IRoleSearchService roleSearchService;

	/**
	 * Organizations are looked up by name, so the identifier passed in must be an organization
	 * name for a grant to be possible.
	 */
	private final IOrganizationSearchService organizationSearchService;

	public OrganizationAdminBaseCapabilityVoterStrategy(IAccountSearchService accountSearchService, IRoleProvider roleProvider, IRoleSearchService roleSearchService, IOrganizationSearchService organizationSearchService) {
		this.accountSearchService = Objects.requireNonNull(accountSearchService);
		this.roleProvider = Objects.requireNonNull(roleProvider);
		this.roleSearchService = Objects.requireNonNull(roleSearchService);
		this.organizationSearchService = Objects.requireNonNull(organizationSearchService);
	}

	@Override
	public CapabilityVote vote(String type, String identifier, String capability) {
		CapabilityVote vote = CapabilityVote.DENIED;
		var authentication = SecurityContextHolder.getContext().getAuthentication();

		if (!(authentication instanceof AnonymousAuthenticationToken)) {
			var username = authentication.getName();
			// All three lookups run before the combined presence check, so an unknown user still
			// triggers the role and organization queries.
			Optional<Account> optionalAccount = this.accountSearchService.findByUsername(username);
			var rolesIds = this.roleProvider.getUserRoles(username).stream().map(Role::getId).toList();
			Optional<Organization> optionalOrganization = this.organizationSearchService.findByName(identifier);
			// If any part is absent, or the role list is empty, the permission query and the
			// membership scan are both skipped.
			if (optionalAccount.isPresent() && !rolesIds.isEmpty() && optionalOrganization.isPresent()) {
				Account account = optionalAccount.get();
				Organization organization = optionalOrganization.get();
				boolean hasPermission = roleSearchService.existsPermissionByResourceTypeAndActionAndResourceId(
						rolesIds, type, capability, identifier);
				// The current account must be a member of the organization with the "admin" role
				boolean isAdmin = organization.getMemberships().stream()
						.anyMatch(organizationMembership ->
								organizationMembership.member().getId().equals(account.getId()) &&
										organizationMembership.role().equals("admin")
						);
				// Both checks are required. For example, account 7 with memberships (7, "member")
				// and (9, "admin") has the role permission but is not admin, so the vote stays
				// DENIED.
				if (hasPermission && isAdmin) {
					vote = CapabilityVote.GRANTED;
				}
			}
		}

		return vote;
	}

}
