/*
 * Assigns tokens to accounts and revokes them. Each call loads a Token by identifier, changes it,
 * then saves it back through ITokenRepository. Outcomes are IResult values: not-found when the
 * token is missing, bad-request when assignment finds no free slot, and success otherwise.
 */
package fr.brarivan.ocp.domain.boundedcontexts.license.services;

import fr.brarivan.ocp.domain.boundedcontexts.license.Token;
import fr.brarivan.ocp.domain.boundedcontexts.license.repositories.ITokenRepository;
import fr.brarivan.ocp.domain.boundedcontexts.license.services.api.ITokenUpdateService;
import fr.brarivan.ocp.domain.services.api.IOCPMessageService;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;

/**
 * Used to update {@link Token}s.
 */
@Service
public class TokenUpdateService implements ITokenUpdateService {

    private final ITokenRepository tokenRepository;

    private final IOCPMessageService messageService;

    public TokenUpdateService(ITokenRepository tokenRepository, IOCPMessageService messageService) {
        this.tokenRepository = Objects.requireNonNull(tokenRepository);
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    public IResult<Void> assignToken(ICause cause, UUID tokenId, UUID accountId) {
        IResult<Void> result = null;
        Optional<Token> optionalToken = this.tokenRepository.findById(tokenId);
        if (optionalToken.isEmpty()) {
            result = new Failure<Void>(this.messageService.notFound());
        } else {
            Token token = optionalToken.get();
            // All the tokens are already assigned
            if (token.getAssignments().size() >= token.getTotalTokenCount()) {
                // Worked case: with a total count of 5, four existing assignments let the call
                // through, while five or more return bad request and nothing is saved.
                result = new Failure<Void>(this.messageService.badRequest());
            } else {
                // The account identifier is wrapped into an aggregate reference before being given
                // to the token, and the save that follows writes the changed token back.
                token.assignTo(cause, AggregateReference.to(accountId));
                this.tokenRepository.save(token);
                result = new Success<Void>(null);
            }
        }
        return result;
    }

    @Override
    public IResult<Void> revokeToken(ICause cause, UUID tokenId, UUID accountId) {
        IResult<Void> result = null;
        Optional<Token> optionalToken = this.tokenRepository.findById(tokenId);
        if (optionalToken.isEmpty()) {
            result = new Failure<Void>(this.messageService.notFound());
        } else {
            Token token = optionalToken.get();
            // Unlike assignment, revocation makes no count check here; what happens when the
            // account holds no assignment is decided inside revokeFrom.
            token.revokeFrom(cause, AggregateReference.to(accountId));
            this.tokenRepository.save(token);
            result = new Success<Void>(null);
        }
        return result;
    }

}
