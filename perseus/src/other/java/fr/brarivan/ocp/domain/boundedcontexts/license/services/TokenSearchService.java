/*
 * Lists the tokens of one license by passing the license identifier straight to ITokenRepository
 * and returning its list unchanged. It holds no state beyond the repository.
 */
package fr.brarivan.ocp.domain.boundedcontexts.license.services;

import fr.brarivan.ocp.domain.boundedcontexts.license.Token;
import fr.brarivan.ocp.domain.boundedcontexts.license.repositories.ITokenRepository;
import fr.brarivan.ocp.domain.boundedcontexts.license.services.api.ITokenSearchService;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * Used to retrieve {@link Token}s.
 */
@Service
public class TokenSearchService implements ITokenSearchService {

    private final ITokenRepository tokenRepository;

    public TokenSearchService(ITokenRepository tokenRepository) {
        this.tokenRepository = Objects.requireNonNull(tokenRepository);
    }

    @Override
    public List<Token> findAllByLicenseId(UUID licenseId) {
        // No existence check on the license is made here; the result is whatever the repository
        // returns for that identifier.
        return this.tokenRepository.findAllByLicenseId(licenseId);
    }

}
