/*
 * Assigns a license token when an account role is created as a consequence of an account creation,
 * provided the auto-assignment property is on; it defaults to true. The listener runs after the
 * publishing transaction commits, in a fresh transaction. It uses the caller's authentication when
 * there is a real one. Otherwise it temporarily installs an identity built from the account named
 * system and restores the previous security context afterwards. The role is reloaded by id, roles
 * named Server Admin get no token, and the outcome is only logged.
 */
package fr.brarivan.ocp.infrastructure.licenses.listeners;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.events.AccountCreatedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Role;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.events.AccountRoleCreatedEvent;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IRoleSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.license.services.api.ITokenUpdateService;
import fr.brarivan.ocp.infrastructure.security.OCPUser;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionalEventListener;

@Service
public class DefaultLicenseTokenAssignmentService {

	private final Logger logger = LoggerFactory.getLogger(DefaultLicenseTokenAssignmentService.class);

	private final ITokenUpdateService tokenUpdateService;
	private final IAccountSearchService accountSearchService;
	private final IRoleSearchService roleSearchService;

	private final boolean autoAssign;

	public DefaultLicenseTokenAssignmentService(ITokenUpdateService tokenUpdateService, IAccountSearchService accountSearchService, IRoleSearchService roleSearchService,
												@Value("${ocp.license.auto-assignment.on-account-created.enabled:true}") boolean autoAssign) {
		this.tokenUpdateService = Objects.requireNonNull(tokenUpdateService);
		this.accountSearchService = Objects.requireNonNull(accountSearchService);
		this.roleSearchService = Objects.requireNonNull(roleSearchService);
		this.autoAssign = autoAssign;
	}

	/**
	 * This listener is used to consume the token assignment when an account role is created.
	 */
	@TransactionalEventListener
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void onAccountRoleCreated(AccountRoleCreatedEvent event) {
		// The default phase of TransactionalEventListener is after commit, and an event published
		// outside a transaction is not delivered. REQUIRES_NEW is needed because the publisher's
		// transaction has already completed. Role creations with any other cause are ignored.
		if (this.autoAssign && event.causedBy() instanceof AccountCreatedEvent) {
			Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
			// A null authentication is treated like an anonymous one and takes the system-account
			// path.
			if (authentication != null && !(authentication instanceof AnonymousAuthenticationToken)) {
				// The authenticated user performs the assignment
				this.assignToken(event);
			} else {
				// No one is authenticated, so the assignment is performed as the "system" account

				SecurityContext context = SecurityContextHolder.getContext();

				// If no account named system exists, the method returns silently: no token is
				// assigned and nothing is logged.
				Optional<Account> optionalSystemAccount = this.accountSearchService.findByUsername("system");
				if (optionalSystemAccount.isPresent()) {
					Account systemAccount = optionalSystemAccount.get();

					// Only the enabled flag comes from the account; the other three status flags
					// are true, the password is empty and the authority list is empty.
					User user = new User(systemAccount.getUsername(), "", systemAccount.isEnabled(), true, true, true, List.of());

					OCPUser userDetails = new OCPUser(systemAccount.getId(), user);

					// A new context is built rather than mutating the current one, so the saved
					// context object stays untouched and can be restored as is.
					SecurityContext securityContext = SecurityContextHolder.createEmptyContext();
					securityContext.setAuthentication(new UsernamePasswordAuthenticationToken(userDetails, userDetails.getPassword(), userDetails.getAuthorities()));

					SecurityContextHolder.setContext(securityContext);

					try {
						this.assignToken(event);
					} finally {
						// Runs even if assignment throws; otherwise the thread would keep the
						// system identity for whatever work it serves next.
						SecurityContextHolder.setContext(context);
					}
				}
			}
		}
	}

	private void assignToken(AccountRoleCreatedEvent event) {
		// The role is fetched again by id rather than read from the event, and an unknown id skips
		// assignment.
		Optional<Role> optionalRole = this.roleSearchService.findById(event.accountRole().getRole().getId());
		if (optionalRole.isPresent()) {
			Role role = optionalRole.get();
			// Exact, case-sensitive name comparison; only a role named exactly Server Admin is
			// excluded.
			if (!role.getName().equals("Server Admin")) {
				IResult<Void> result = this.tokenUpdateService.assignTokenForRole(event, event.accountRole().getAccount(), event.accountRole().getRole());
				// Results that are neither Success nor Failure are neither logged nor acted on.
				if (result instanceof Success) {
					this.logger.atInfo()
							.setMessage("Token assigned after the creation of the account")
							.addKeyValue("accountId", event.accountRole().getAccount().getId())
							.addKeyValue("roleId", event.accountRole().getRole().getId())
							.log();
				} else if (result instanceof Failure) {
					this.logger.atWarn()
							.setMessage("Token assignment after the creation of the account failed")
							.addKeyValue("accountId", event.accountRole().getAccount().getId())
							.addKeyValue("roleId", event.accountRole().getRole().getId())
							.log();
				}
			}
		}
	}
}
