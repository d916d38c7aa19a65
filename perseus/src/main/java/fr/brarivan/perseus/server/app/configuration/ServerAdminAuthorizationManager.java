/*
 * Authorizes a web request only for server administrators by asking the account role service about
 * the current authentication. Each call yields a grant or a denial, never an abstention.
 */
package fr.brarivan.perseus.server.app.configuration;

import fr.brarivan.perseus.server.common.services.api.IAccountRoleService;

import java.util.Objects;
import java.util.function.Supplier;

import org.springframework.security.authorization.AuthorizationDecision;
import org.springframework.security.authorization.AuthorizationManager;
import org.springframework.security.authorization.AuthorizationResult;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.access.intercept.RequestAuthorizationContext;
import org.springframework.stereotype.Component;

/**
 * Checks if a request is authorized for a server admin.
 */
@Component
public class ServerAdminAuthorizationManager implements AuthorizationManager<RequestAuthorizationContext> {

	private final IAccountRoleService accountRoleService;

	public ServerAdminAuthorizationManager(IAccountRoleService accountRoleService) {
		this.accountRoleService = Objects.requireNonNull(accountRoleService);
	}

	@Override
	public AuthorizationResult authorize(Supplier<? extends Authentication> authentication, RequestAuthorizationContext context) {
		// The supplier is evaluated on every authorize call, so the authentication is resolved per
		// request, not once.
		return new AuthorizationDecision(this.accountRoleService.isServerAdmin(authentication.get()));
	}

}
