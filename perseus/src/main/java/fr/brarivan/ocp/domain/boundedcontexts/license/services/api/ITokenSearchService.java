/*
 * Declares read queries over Token entities. They filter by license, by account, by account and
 * role, or by activity, and return lists for every query except the single-token lookup.
 */
package fr.brarivan.ocp.domain.boundedcontexts.license.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.Role;
import fr.brarivan.ocp.domain.boundedcontexts.license.License;
import fr.brarivan.ocp.domain.boundedcontexts.license.Token;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jdbc.core.mapping.AggregateReference;

/**
 * Services to search for Tokens.
 */
public interface ITokenSearchService {

	List<Token> findAllByLicenseId(UUID licenseId);

	List<Token> findAllByAccountIdForRole(UUID accountId, Role role);

	List<Token> findAllActiveByAccountIdForRole(UUID accountId, Role role);

	/**
	 * Takes aggregate references instead of raw UUIDs and returns an Optional, so callers get
	 * either one matching token or empty.
	 */
	Optional<Token> findAvailableTokenForRoleInLicense(AggregateReference<Role, UUID> role, AggregateReference<License, UUID> license);

	List<Token> findAllActive();

	List<Token> findAllByAccountId(UUID accountId);

}
