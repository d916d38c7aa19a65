/*
 * Assigns tokens to accounts and revokes them, reporting each outcome as a Success with null or as
 * a Failure carrying a message from IOCPMessageService. assignToken is the step that loads a
 * token, checks its capacity and saves it. The two role-based methods only choose a candidate
 * token and then delegate to assignToken, returning its result unchanged. Changes go through
 * Token.assignTo and revokeFrom, and the token aggregate is then saved. Every branch logs at trace
 * level with accountId, tokenId or roleId as key-value fields.
 */
package fr.brarivan.ocp.domain.boundedcontexts.license.services;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Role;
import fr.brarivan.ocp.domain.boundedcontexts.license.License;
import fr.brarivan.ocp.domain.boundedcontexts.license.Token;
import fr.brarivan.ocp.domain.boundedcontexts.license.repositories.ITokenRepository;
import fr.brarivan.ocp.domain.boundedcontexts.license.services.api.ITokenUpdateService;
import fr.brarivan.ocp.domain.services.api.IOCPMessageService;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;

/**
 * Default implementation of an API for updating tokens.
 *
 */
@Service
public class TokenUpdateService implements ITokenUpdateService {

    private final ITokenRepository tokenRepository;

    private final IOCPMessageService messageService;

    private final Logger logger = LoggerFactory.getLogger(TokenUpdateService.class);

    public TokenUpdateService(
            ITokenRepository tokenRepository,
            IOCPMessageService messageService) {
        this.tokenRepository = Objects.requireNonNull(tokenRepository);
        this.messageService = Objects.requireNonNull(messageService);
    }

    @Override
    public IResult<Void> assignToken(ICause cause, UUID tokenId, UUID accountId) {
        // Every branch below assigns the result before it is returned.
        IResult<Void> result = null;
        Optional<Token> optionalToken = this.tokenRepository.findById(tokenId);
        // An unknown token id gives a notFound Failure, and nothing is saved.
        if ( optionalToken.isEmpty() ) {
            this.logger.atTrace().setMessage("The token {} has not been found")
                    .addArgument(tokenId)
                    .addKeyValue("accountId", accountId)
                    .addKeyValue("tokenId", tokenId)
                    .log();
            result = new Failure(this.messageService.notFound());
        } else {
            var token = optionalToken.get();
            // Capacity is checked in memory against the loaded assignments. For example, with a
            // total of 5 and 5 assignments the result is badRequest; with 4 assignments the
            // account becomes the fifth. Dates are not examined here.
            if ( token.getAssignments().size() >= token.getTotalTokenCount() ) {
                this.logger.atTrace().setMessage("The token cannot be assigned anymore. {} assigned / {} total")
                        .addArgument(token.getAssignments().size())
                        .addArgument(token.getTotalTokenCount())
                        .addKeyValue("accountId", accountId)
                        .addKeyValue("tokenId", tokenId)
                        .log();
                result = new Failure(this.messageService.badRequest());
            } else {
                // The account is passed only as an id reference and is not loaded.
                token.assignTo(cause, AggregateReference.to(accountId));
                // Without this save, the assignment added in memory never reaches the database.
                this.tokenRepository.save(token);

                this.logger.atTrace().setMessage("Token {} assigned to the account {}")
                        .addArgument(tokenId)
                        .addArgument(accountId)
                        .addKeyValue("accountId", accountId)
                        .addKeyValue("tokenId", tokenId)
                        .log();

                result = new Success<>(null);
            }
        }
        return result;
    }

    @Override
    public IResult<Void> assignTokenForRole(ICause cause, AggregateReference<Account, UUID> account, AggregateReference<Role, UUID> role) {
        // Stays Success when the account already holds a token for the role, so that case changes
        // nothing and reports success.
        IResult<Void> result = new Success<>(null);
        // Any token of this role assigned to the account counts, with no date filter, so an
        // expired assignment also prevents a new one.
        boolean hasValidToken = !this.tokenRepository.findAllByAccountIdAndRoleId(account.getId(), role.getId())
                .isEmpty();
        if ( !hasValidToken ) {
            // Searches all licenses for the lowest-id token of the role whose window covers now
            // and that has room.
            Optional<Token> optionalToken = this.tokenRepository.findFirstAvailableTokenForRole(role.getId(), Instant.now());
            if (optionalToken.isPresent()) {
                Token token = optionalToken.get();
                // assignToken reloads the token, repeats the capacity check and saves it. Its
                // Success or Failure is returned as is.
                result = this.assignToken(cause, token.getId(), account.getId());
            } else {
                this.logNoValidTokenForRole(account.getId(), role.getId());
                // When no candidate exists, the result is the same notFound message as for an
                // unknown token id.
                result = new Failure(this.messageService.notFound());
            }
        } else {
            this.logAccountAlreadyHasToken(account.getId(), role.getId());
        }
        return result;
    }

    @Override
    public IResult<Void> assignTokenForRoleFromLicense(ICause cause, AggregateReference<Account, UUID> account, AggregateReference<Role, UUID> role, AggregateReference<License, UUID> license) {
        // Same flow as assignTokenForRole, but the candidate must belong to the given license. The
        // references are passed to the query directly.
        IResult<Void> result = new Success<>(null);
        boolean hasValidToken = !this.tokenRepository.findAllByAccountIdAndRoleId(account.getId(), role.getId())
                .isEmpty();
        if ( !hasValidToken ) {
            Optional<Token> optionalToken = this.tokenRepository.findFirstAvailableTokenForRoleInLicense(role, license, Instant.now());
            if (optionalToken.isPresent()) {
                Token token = optionalToken.get();
                result = this.assignToken(cause, token.getId(), account.getId());
            } else {
                this.logNoValidTokenForRole(account.getId(), role.getId());
                result = new Failure(this.messageService.notFound());
            }
        } else {
            this.logAccountAlreadyHasToken(account.getId(), role.getId());
        }
        return result;
    }

    /**
     * Trace-level helpers shared by both role-based methods. The ids go into the message arguments
     * and also into structured key-value fields.
     */
    private void logAccountAlreadyHasToken(UUID accountId, UUID roleId) {
        this.logger.atTrace().setMessage("The account {} has already a valid token for the role {}")
                .addArgument(accountId)
                .addArgument(roleId)
                .addKeyValue("accountId", accountId)
                .addKeyValue("roleId", roleId)
                .log();
    }

    private void logNoValidTokenForRole(UUID accountId, UUID roleId) {
        this.logger.atTrace().setMessage("No valid token found for the role {}")
                .addArgument(roleId)
                .addKeyValue("accountId", accountId)
                .addKeyValue("roleId", roleId)
                .log();
    }

    @Override
    public IResult<Void> revokeToken(ICause cause, UUID tokenId, UUID accountId) {
        // Every branch below assigns the result before it is returned.
        IResult<Void> result = null;
        Optional<Token> optionalToken = this.tokenRepository.findById(tokenId);
        if ( optionalToken.isEmpty() ) {
            this.logger.atTrace().setMessage("The token {} has not been found")
                    .addArgument(tokenId)
                    .addKeyValue("accountId", accountId)
                    .addKeyValue("tokenId", tokenId)
                    .log();
            // An unknown token id gives notFound, and nothing is saved.
            result = new Failure(this.messageService.notFound());
        } else {
            var token = optionalToken.get();
            // Unlike assignToken, there is no capacity or membership check here. The token goes to
            // revokeFrom, is saved, and Success is returned.
            token.revokeFrom(cause, AggregateReference.to(accountId));
            this.tokenRepository.save(token);
            this.logger.atTrace().setMessage("Token {} revoked from the account {}")
                    .addArgument(tokenId)
                    .addArgument(accountId)
                    .addKeyValue("accountId", accountId)
                    .addKeyValue("tokenId", tokenId)
                    .log();
            result = new Success<>(null);
        }
        return result;
    }
}
