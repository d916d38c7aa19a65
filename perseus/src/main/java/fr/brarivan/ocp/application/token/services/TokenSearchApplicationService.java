/*
 * Reads an account's tokens for a given role through the domain token search and turns each Token
 * into a TokenDTO, keeping the order in which the search returned them. The lookup runs in a
 * read-only transaction.
 */
package fr.brarivan.ocp.application.token.services;

import fr.brarivan.ocp.application.token.dto.TokenDTO;
import fr.brarivan.ocp.application.token.services.api.ITokenSearchApplicationService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Role;
import fr.brarivan.ocp.domain.boundedcontexts.license.Token;
import fr.brarivan.ocp.domain.boundedcontexts.license.services.api.ITokenSearchService;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Lists the tokens that an account holds for a role.
 */
@Service
public class TokenSearchApplicationService implements ITokenSearchApplicationService {

    private final ITokenSearchService tokenSearchService;

    public TokenSearchApplicationService(ITokenSearchService tokenSearchService) {
        this.tokenSearchService = Objects.requireNonNull(tokenSearchService);
    }

    @Override
    @Transactional(readOnly = true)
    public List<TokenDTO> findAllByAccountIdAndRole(UUID accountId, Role role) {
        return this.tokenSearchService.findAllByAccountIdForRole(accountId, role).stream()
                .map(this::toDTO)
                .toList();
    }

    /**
     * Flattens the token's license to its id, which is the only license data the DTO carries; the
     * other fields are copied one to one.
     */
    private TokenDTO toDTO(Token token) {
        return new TokenDTO(token.getId(), token.getLicense().getId(), token.getTitle(), token.getDescription(), token.getStartDate(), token.getEndDate());
    }
}
