/*
 * Contract for listing the tokens that belong to a given license identifier.
 */
package fr.brarivan.ocp.domain.boundedcontexts.license.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.license.Token;

import java.util.List;
import java.util.UUID;

/**
 * Used to retrieve {@link Token}s.
 */
public interface ITokenSearchService {

    List<Token> findAllByLicenseId(UUID licenseId);
}
