/*
 * Turns the principal of the current Spring Security authentication into an account reference,
 * which Account uses to stamp lastModifiedBy. It reads the thread's SecurityContextHolder context
 * on every call and caches nothing.
 */
package fr.brarivan.ocp.domain.boundedcontexts.account;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Utility class used to provide the current account.
 *
 */
public final class AccountIdProvider {
	private AccountIdProvider() {
		// Prevent instantiation
	}

	/**
	 * Returns null, not an empty reference, when there is no authentication or its principal is
	 * not an IOCPUser.
	 */
	public static AggregateReference<Account, UUID> getCurrentAccount() {
		// @formatter:off
		return Optional.ofNullable(SecurityContextHolder.getContext().getAuthentication())
				.map(Authentication::getPrincipal)
				.filter(IOCPUser.class::isInstance)
				.map(IOCPUser.class::cast)
				.map(IOCPUser::getAccountId)
				.map(AggregateReference::<Account, UUID>to)
				.orElse(null);
		// @formatter:on
	}
}
