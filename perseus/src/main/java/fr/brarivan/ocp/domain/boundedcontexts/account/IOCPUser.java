package fr.brarivan.ocp.domain.boundedcontexts.account;

import java.util.UUID;

/**
 * Represents the user in the domain.
 *
 */
public interface IOCPUser {
	UUID getAccountId();

	String getUsername();

	/**
	 * The underlying framework principal this user wraps.
	 */
	Object getDelegate();
}
