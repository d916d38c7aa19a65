/*
 * Gives the account id of the principal held in the calling thread's security context.
 */
package fr.brarivan.perseus.server.common.services;

import fr.brarivan.ocp.domain.boundedcontexts.account.IOCPUser;
import fr.brarivan.perseus.server.common.services.api.ICurrentAccountService;

import java.util.UUID;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * Reads the account of the user bound to the calling thread's security context.
 */
@Service
public class CurrentAccountService implements ICurrentAccountService {

	@Override
	public UUID getCurrentAccountId() throws IllegalStateException {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		// This needs an authentication whose principal is an IOCPUser with a non-null account id.
		// A missing authentication, any other principal type or a null id all lead to the
		// IllegalStateException below.
		if (authentication != null && authentication.getPrincipal() instanceof IOCPUser user && user.getAccountId() != null) {
			return user.getAccountId();
		}
		throw new IllegalStateException("No account is bound to the current thread.");
	}

}
