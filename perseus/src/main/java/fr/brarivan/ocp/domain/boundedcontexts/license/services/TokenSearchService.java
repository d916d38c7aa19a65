/*
 * Token queries built on ITokenRepository. Most methods delegate directly. The two role-based
 * lookups return an empty list without querying when the role lacks the needed id or name. The
 * available-token lookup fixes the instant to the application clock at call time.
 */
package fr.brarivan.ocp.domain.boundedcontexts.license.services;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.Role;
import fr.brarivan.ocp.domain.boundedcontexts.license.License;
import fr.brarivan.ocp.domain.boundedcontexts.license.Token;
import fr.brarivan.ocp.domain.boundedcontexts.license.repositories.ITokenRepository;
import fr.brarivan.ocp.domain.boundedcontexts.license.services.api.ITokenSearchService;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;

/**
 * Default implementation of the token search service.
 *
 */
@Service
public class TokenSearchService implements ITokenSearchService {

    private final ITokenRepository tokenRepository;

    public TokenSearchService(ITokenRepository tokenRepository) {
        this.tokenRepository = Objects.requireNonNull(tokenRepository);
    }


    @Override
    public List<Token> findAllByLicenseId(UUID licenseId) {
        return this.tokenRepository.findAllByLicenseId(licenseId);
    }

    @Override
    public List<Token> findAllByAccountIdForRole(UUID accountId, Role role) {
        // A role with a null id gives List.of() and no query. Otherwise the result holds the
        // account's tokens for that role, whatever their dates.
        return Optional.ofNullable(role.getId())
                .map(roleId -> this.tokenRepository.findAllByAccountIdAndRoleId(accountId, roleId))
                .orElse(List.of());
    }

    @Override
    public List<Token> findAllActiveByAccountIdForRole(UUID accountId, Role role) {
        // Filters by role name, not id. The active window is judged against the database's now(),
        // and a null name gives an empty list.
        return Optional.ofNullable(role.getName())
                .map(roleName -> this.tokenRepository.findAllActiveByAccountIdAndRoleName(accountId, roleName))
                .orElse(List.of());
    }

    @Override
    public Optional<Token> findAvailableTokenForRoleInLicense(AggregateReference<Role, UUID> roleId, AggregateReference<License, UUID> licenseId) {
        // The instant comes from the application clock, whereas findAllActive compares against the
        // database's now(). The result is the lowest-id token in that license for the role that
        // still has room.
        return this.tokenRepository.findFirstAvailableTokenForRoleInLicense(roleId, licenseId, Instant.now());
    }

    @Override
    public List<Token> findAllActive() {
        // The end bound is strict: a token ending exactly now is not returned.
        return this.tokenRepository.findAllActive();
    }

    @Override
    public List<Token> findAllByAccountId(UUID accountId) {
        return this.tokenRepository.findAllByAccountId(accountId);
    }

}
