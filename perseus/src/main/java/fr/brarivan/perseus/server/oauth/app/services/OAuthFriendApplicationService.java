/*
 * Runs application-level operations on friend servers: listing them, looking them up by key, root
 * URI or resource URL, and, for authenticated Server Admin callers, creating, renaming and
 * deleting them. Each change loads or builds an OAuthFriend entity and hands it the injected
 * clock. It then saves or deletes the entity through the repository, publishes a matching event
 * and returns a GraphQL payload. OAuth 1 friends get their consumer key from the remote server
 * within a five-second limit, while other friends get a locally generated key. Duplicate URIs,
 * unknown keys and failed key requests come back as ErrorPayload values rather than exceptions.
 */
package fr.brarivan.perseus.server.oauth.app.services;

import fr.brarivan.perseus.server.oauth.api.IConsumerKeyProvider;
import fr.brarivan.perseus.server.oauth.app.graphql.CreateFriendInput;
import fr.brarivan.perseus.server.oauth.app.graphql.CreateFriendSuccessPayload;
import fr.brarivan.perseus.server.oauth.app.graphql.CreateOAuthFriendInput;
import fr.brarivan.perseus.server.oauth.app.graphql.DeleteOAuthFriendInput;
import fr.brarivan.perseus.server.oauth.app.graphql.DeleteOAuthFriendSuccessPayload;
import fr.brarivan.perseus.server.oauth.app.graphql.OAuthFriendDTO;
import fr.brarivan.perseus.server.oauth.app.graphql.RenameOAuthFriendInput;
import fr.brarivan.perseus.server.oauth.app.graphql.RenameOAuthFriendSuccessPayload;
import fr.brarivan.perseus.server.oauth.app.services.api.IOAuthFriendApplicationService;
import fr.brarivan.perseus.server.oauth.configuration.OauthProperties;
import fr.brarivan.perseus.server.oauth.boundedcontexts.OAuthFriend;
import fr.brarivan.perseus.server.oauth.boundedcontexts.repositories.IOAuthFriendRepository;
import fr.brarivan.perseus.server.oauth.services.OAuthFriendCreated;
import fr.brarivan.perseus.server.oauth.services.OAuthFriendDeleted;
import fr.brarivan.perseus.server.oauth.services.OAuthFriendRenamed;

import java.net.URL;
import java.time.Clock;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.function.Predicate;

import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IPayload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;

@Service
public class OAuthFriendApplicationService implements IOAuthFriendApplicationService {

    private static final Logger LOG = LoggerFactory.getLogger(OAuthFriendApplicationService.class);
    /**
     * Upper bound, in seconds, on waiting for the remote consumer key in createOAuthFriend; it is
     * also quoted in the timeout error message.
     */
    private static final int KEY_REQUEST_TIMEOUT_SECONDS = 5;

    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;

    @Autowired
    private IOAuthFriendRepository oauthFriendRepository;

    @Autowired
    private IConsumerKeyProvider consumerKeyProvider;

    @Autowired
    private OauthProperties oauthProps;

    /**
     * For a resource URL, builds the test that decides whether a friend serves that URL;
     * findOAuthFriendForResource applies it to each stored friend.
     */
    @Autowired
    private Function<URL, Predicate<OAuthFriend>> oauthFriendSupportsURLPredicateBuilder;

    /**
     * Clock handed to the entity's build, updateName and dispose calls; the published events take
     * their time from Instant.now() instead.
     */
    @Autowired
    @Qualifier("microSecondClock")
    private Clock clock;

    @Override
    public List<OAuthFriendDTO> getAllFriends() {
        // Returns an empty list when no friend is stored.
        return this.oauthFriendRepository.findAll().stream()
                .map(OAuthFriendDTO::fromEntity).toList();
    }

    @Override
    @PreAuthorize("isAuthenticated() && hasRole('Server Admin')")
    public IPayload createOAuthFriend(final CreateOAuthFriendInput createOAuthFriendInput) {
        // Rejects a second friend for the same root URI before any remote call; for example, an
        // existing friend at X makes a new request for X return "A friend with URI 'X' already
        // exists" without contacting X.
        Optional<OAuthFriend> existing = this.oauthFriendRepository.findByRootServicesUri(createOAuthFriendInput.rootServicesURI());
        if (existing.isPresent()) {
            return new ErrorPayload(createOAuthFriendInput.id(),
                    String.format("A friend with URI '%s' already exists", createOAuthFriendInput.rootServicesURI()));
        }
        // The consumer key request is run asynchronously so that it can be bounded by a timeout
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        // The remote call uses the caller's URI, secret and trust flag, together with this
        // application's name from the properties.
        Future<String> task = executorService.submit(() ->
                this.consumerKeyProvider.requestConsumerKey(createOAuthFriendInput.rootServicesURI(),
                        this.oauthProps.getAppName(), createOAuthFriendInput.secret(),
                        createOAuthFriendInput.trusted()));
        String key;
        try {
            // Waits at most five seconds; after that the caller gets an ErrorPayload even though
            // the submitted request may still be running.
            key = task.get(KEY_REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            LOG.error(String.format("Timeout while sending friend request to %s", createOAuthFriendInput.rootServicesURI()));
            return new ErrorPayload(createOAuthFriendInput.id(),
                    String.format("Unable to reach %s after %s seconds.", createOAuthFriendInput.rootServicesURI(), KEY_REQUEST_TIMEOUT_SECONDS));
        } catch (InterruptedException | ExecutionException e) {
            // Covers an InterruptedException, or a failure thrown inside requestConsumerKey and
            // wrapped in ExecutionException; it is logged with its stack trace and its message is
            // returned to the caller.
            LOG.error(String.format("Could not send friend request to %s", createOAuthFriendInput.rootServicesURI()), e);
            return new ErrorPayload(createOAuthFriendInput.id(), e.getMessage());
        } finally {
            // Runs on every path, including the early returns; shutdown refuses new tasks but does
            // not interrupt a request still in flight, so the worker thread ends only when that
            // request returns.
            executorService.shutdown();
        }
        // Reached only once a key has arrived; the entity stores the caller's secret next to the
        // remote key and is always typed as an OAuth 1 friend.
        OAuthFriend entity = OAuthFriend.newOAuthFriend().name(createOAuthFriendInput.name())
                .secret(createOAuthFriendInput.secret()).key(key)
                .rootServicesUri(createOAuthFriendInput.rootServicesURI()).type(OAuthFriend.OAUTH1_FRIEND_TYPE)
                .build(createOAuthFriendInput, this.clock);
        this.oauthFriendRepository.save(entity);

        // Published only after save returns, so listeners are notified of a friend that has
        // already been stored.
        this.applicationEventPublisher
                .publishEvent(new OAuthFriendCreated(this, UUID.randomUUID(),
                        Instant.now(), createOAuthFriendInput, entity));
        // The key in the success payload is the one obtained from the remote server.
        return new CreateFriendSuccessPayload(createOAuthFriendInput.id(), "Friend " + createOAuthFriendInput.name() + " created.", key);
    }

    @Override
    @PreAuthorize("isAuthenticated() && hasRole('Server Admin')")
    public IPayload createFriend(final CreateFriendInput createFriendInput) {
        // Same duplicate check as createOAuthFriend, but here the root catalog URI is compared
        // with the stored root services URIs, so both kinds of friend share one set of URIs.
        Optional<OAuthFriend> existing = this.oauthFriendRepository.findByRootServicesUri(createFriendInput.rootCatalogURI());
        if (existing.isPresent()) {
            return new ErrorPayload(createFriendInput.id(), String.format("A friend with URI '%s' already exists", createFriendInput.rootCatalogURI()));
        }
        // The key is a random UUID generated locally instead of being requested from the remote
        // server, and the caller chooses the friend type.
        String key = UUID.randomUUID().toString();
        OAuthFriend entity = OAuthFriend.newOAuthFriend().name(createFriendInput.name()).secret("").key(key)
                .rootServicesUri(createFriendInput.rootCatalogURI()).type(createFriendInput.type())
                .build(createFriendInput, this.clock);
        this.oauthFriendRepository.save(entity);

        this.applicationEventPublisher
                .publishEvent(new OAuthFriendCreated(this, UUID.randomUUID(),
                        Instant.now(), createFriendInput, entity));
        return new CreateFriendSuccessPayload(createFriendInput.id(), "Friend " + createFriendInput.name() + " created.", key);
    }

    @Override
    public Optional<OAuthFriendDTO> findOAuthFriend(String oauthFriendKey) {
        // An unknown key gives an empty Optional.
        return this.oauthFriendRepository.findById(oauthFriendKey).map(OAuthFriendDTO::fromEntity);
    }

    @Override
    public Optional<OAuthFriendDTO> findOAuthFriend(URL oauthFriendUrl) {
        // Looks the friend up by the URL's toString form against the stored root services URIs.
        return this.oauthFriendRepository.findByRootServicesUri(oauthFriendUrl.toString())
                .map(OAuthFriendDTO::fromEntity);
    }

    @Override
    public Optional<OAuthFriendDTO> findOAuthFriendForResource(URL resourceUrl) {
        // Scans every stored friend and returns the first one the predicate accepts; when several
        // match, the order of findAll decides which one is returned.
        return this.oauthFriendRepository.findAll().stream()
                .filter(oauthFriendSupportsURLPredicateBuilder.apply(resourceUrl))
                .map(OAuthFriendDTO::fromEntity)
                .findFirst();
    }

    @Override
    @PreAuthorize("isAuthenticated() && hasRole('Server Admin')")
    public IPayload deleteFriend(final DeleteOAuthFriendInput deleteOAuthFriendInput) {
        return this.oauthFriendRepository.findById(deleteOAuthFriendInput.key())
                .map(friend -> {
                    // dispose is called on the loaded entity before it is removed, and the event
                    // is given the key rather than the entity.
                    friend.dispose(this.clock, deleteOAuthFriendInput);
                    this.oauthFriendRepository.delete(friend);
                    this.applicationEventPublisher.publishEvent(new OAuthFriendDeleted(this, UUID.randomUUID(),
                            Instant.now(), deleteOAuthFriendInput, friend.getKey()));
                    // The cast makes map produce an IPayload, so orElseGet can supply an
                    // ErrorPayload of the same type.
                    return (IPayload) new DeleteOAuthFriendSuccessPayload(deleteOAuthFriendInput.id());
                })
                .orElseGet(() -> new ErrorPayload(deleteOAuthFriendInput.id(), String.format("Not found: OAuth friend with key %s", deleteOAuthFriendInput.key())));
    }

    @Override
    @PreAuthorize("isAuthenticated() && hasRole('Server Admin')")
    public IPayload renameFriend(final RenameOAuthFriendInput input) {
        return this.oauthFriendRepository.findById(input.key())
                .map(friend -> {
                    // The name change goes through the entity with the clock and the input; the
                    // updated entity is saved before the rename event is published.
                    friend.updateName(input.newName(), this.clock, input);
                    this.oauthFriendRepository.save(friend);
                    this.applicationEventPublisher.publishEvent(new OAuthFriendRenamed(this, UUID.randomUUID(),
                            Instant.now(), input, friend));
                    return (IPayload) new RenameOAuthFriendSuccessPayload(input.id());
                })
                .orElse(new ErrorPayload(input.id(), String.format("Not found: OAuth friend with key %s", input.key())));
    }
}
