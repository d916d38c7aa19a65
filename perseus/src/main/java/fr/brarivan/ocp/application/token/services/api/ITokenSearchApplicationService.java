/*
 * Contract for listing, as DTOs, the tokens that an account, named by its id, holds for a given
 * role.
 */
package fr.brarivan.ocp.application.token.services.api;

import fr.brarivan.ocp.application.token.dto.TokenDTO;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Role;

import java.util.List;
import java.util.UUID;

/**
 * Searches the tokens held by accounts.
 */
public interface ITokenSearchApplicationService {

    List<TokenDTO> findAllByAccountIdAndRole(UUID accountId, Role role);

}
