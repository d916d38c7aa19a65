/*
 * Registers and unregisters PATs for friend servers on behalf of the current account. Registration
 * finds the friend by key, uses the authority of the friend's root services URI as the host,
 * disposes and deletes any PAT the account already holds for that host, then saves a new one.
 * Unregistration removes a PAT only when it belongs to the current account. Both methods return a
 * Success holding the saved entity or the token id, or a Failure holding a message.
 */
package fr.brarivan.perseus.server.polarion.app.services;

import fr.brarivan.perseus.server.common.services.api.ICurrentAccountService;
import fr.brarivan.perseus.server.oauth.services.api.IOAuthFriendService;
import fr.brarivan.perseus.server.polarion.app.api.IUserFriendPATRegistrationService;
import fr.brarivan.perseus.server.polarion.app.graphql.ClearUserFriendPATInput;
import fr.brarivan.perseus.server.polarion.app.graphql.UserFriendPATInput;
import fr.brarivan.perseus.server.polarion.domain.boundedcontexts.pat.UserFriendPAT;
import fr.brarivan.perseus.server.polarion.domain.boundedcontexts.pat.repositories.IUserFriendPATRepository;

import java.net.URI;
import java.time.Clock;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;

@Service
public class UserFriendPATRegistrationService implements IUserFriendPATRegistrationService {

    private static final Logger LOG = LoggerFactory.getLogger(UserFriendPATRegistrationService.class);

    private final IOAuthFriendService friendService;
    private final ICurrentAccountService currentAccountService;
    private final IUserFriendPATRepository userFriendPATRepository;
    private final Clock clock;

    public UserFriendPATRegistrationService(IOAuthFriendService friendService,
            ICurrentAccountService currentAccountService, IUserFriendPATRepository userFriendPATRepository, @Qualifier("microSecondClock") Clock clock) {
        this.friendService = Objects.requireNonNull(friendService);
        this.currentAccountService = Objects.requireNonNull(currentAccountService);
        this.userFriendPATRepository = Objects.requireNonNull(userFriendPATRepository);
        this.clock = Objects.requireNonNull(clock);
    }

    @Override
    public IResult<UserFriendPAT> registerUserFriendPAT(UserFriendPATInput input) {
        // An unknown friend key yields a Failure naming the key, and the current account is not
        // consulted at all.
        return this.friendService.findFriendByKey(input.friendKey())
            .map(friend -> { 
                try {
                    UUID currentAccountId = this.currentAccountService.getCurrentAccountId();
                    URI friendURI = URI.create(friend.getRootServicesUri());
                    // getAuthority keeps the host and port together, so friends on the same host
                    // but on different ports get separate PATs; a malformed URI string makes
                    // URI.create throw IllegalArgumentException, which the catch below turns into
                    // a Failure.
                    String authority = friendURI.getAuthority();
                    // remove possible former PAT
                    Optional<UserFriendPAT> optPAT = this.userFriendPATRepository.findByAccountIdAndHost(currentAccountId, authority);
                    // Removing the former PAT before saving keeps at most one PAT per account and
                    // host along this path; the input serves as the dispose cause.
                    optPAT.ifPresent(formerPAT -> {
                        formerPAT.dispose(this.clock, input);
                        this.userFriendPATRepository.delete(formerPAT);
                    });
                    UserFriendPAT pat = UserFriendPAT
                            .newUserFriendPAT()
                            .account(AggregateReference.to(currentAccountId))
                            .host(authority)
                            .token(input.token())
                            .build(input, this.clock)
                            ;
                    UserFriendPAT savedPAT = this.userFriendPATRepository.save(pat);
                    // The cast widens Success to IResult so that the lambda's result type matches
                    // the Failures returned elsewhere in the chain.
                    return (IResult<UserFriendPAT>) new Success<UserFriendPAT>(savedPAT);
                } catch(RuntimeException e) {
                    // Any runtime exception from the account lookup, URI parsing or the repository
                    // is logged and returned as a Failure that carries the exception message.
                    LOG.warn("Exception saving new User Friend PAT", e);
                    return new Failure<UserFriendPAT>(String.format("Could not save PAT: %s", e.getMessage()));
                }
            })
            .orElseGet(() -> new Failure<UserFriendPAT>(String.format("Friend '%s' does not exist", input.friendKey())))
        ;
    }

    @Override
    public IResult<UUID> unregisterUserFriendPAT(ClearUserFriendPATInput input) {
        // A missing token and one owned by another account produce the same Failure; exceptions
        // here are not caught, unlike in registration.
        UUID currentAccountId = this.currentAccountService.getCurrentAccountId();
        return this.userFriendPATRepository
                .findById(input.tokenId())
                .filter(pat -> currentAccountId.equals(pat.getAccount().getId()))
                .map(pat -> {
                    pat.dispose(this.clock, input);
                    this.userFriendPATRepository.delete(pat);
                    return (IResult<UUID>) new Success<UUID>(input.tokenId());
                })
                .orElseGet(() -> new Failure<UUID>(String.format("PAT '%s' does not exist", input.tokenId())));
    }
    

}
