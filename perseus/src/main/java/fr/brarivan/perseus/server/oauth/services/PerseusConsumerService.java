/*
 * Manages OAuth consumers through an in-memory cache keyed by consumer key that mirrors the
 * consumer repository. The first call to any public method except clearCache fills the cache with
 * every stored consumer, converted through the consumer factory. Reads are served from the cache
 * and return fresh copies; add, update and remove are synchronized methods that write through to
 * the repository. Listing, removing and updating first require the caller to be a server
 * administrator.
 */
package fr.brarivan.perseus.server.oauth.services;

import fr.brarivan.perseus.server.common.services.api.IAccountRoleService;
import fr.brarivan.perseus.server.oauth.api.IPerseusOAuthConsumerFactory;
import fr.brarivan.perseus.server.oauth.boundedcontexts.OAuthConsumer;
import fr.brarivan.perseus.server.oauth.boundedcontexts.repositories.IOAuthConsumerRepository;
import fr.brarivan.perseus.server.oauth.dto.PerseusOAuthConsumer;
import fr.brarivan.perseus.server.oauth.services.api.IOAuthConsumerService;

import java.io.IOException;
import java.time.Clock;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.oauth.OAuth;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;

import org.eclipse.sirius.components.events.ICause;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class PerseusConsumerService implements IOAuthConsumerService {

    private final static Logger LOGGER = LoggerFactory.getLogger(PerseusConsumerService.class);

    private final Clock clock;

    private final IOAuthConsumerRepository oauthConsumerRepository;

    private final IPerseusOAuthConsumerFactory perseusOAuthConsumerFactory;

    /**
     * Insertion-ordered and wrapped for synchronized access, so getAllConsumers lists consumers in
     * the order they were cached.
     */
    private Map<String, PerseusOAuthConsumer> consumersByKey = Collections
            .synchronizedMap(new LinkedHashMap<>());

    private final IAccountRoleService accountRoleService;

    /**
     * Set once the repository contents have been loaded into the cache.
     */
    private boolean initialized;

    public PerseusConsumerService(@Qualifier("microSecondClock") Clock clock,
            IOAuthConsumerRepository oauthConsumerRepository,
            IAccountRoleService accountRoleService,
            IPerseusOAuthConsumerFactory perseusOAuthConsumerFactory) {
        this.clock = Objects.requireNonNull(clock);
        this.oauthConsumerRepository = Objects.requireNonNull(oauthConsumerRepository);
        this.accountRoleService = Objects.requireNonNull(accountRoleService);
        this.perseusOAuthConsumerFactory = Objects.requireNonNull(perseusOAuthConsumerFactory);
    }

    @Override
    public synchronized PerseusOAuthConsumer addConsumer(PerseusOAuthConsumer consumer,
            ICause cause) {
        this.checkInit();
        // putIfAbsent reserves the key with the caller's instance; that placeholder is replaced
        // below by the instance built from the repository entity.
        final PerseusOAuthConsumer existingConsumer = this.consumersByKey
                .putIfAbsent(consumer.consumerKey, consumer);
        // Example: adding key k that is neither cached nor stored saves a new entity for k, caches
        // its converted form and returns a copy; adding k again returns a copy of the cached
        // consumer and ignores the new argument.
        if (existingConsumer == null) {
            final var result = this.oauthConsumerRepository.findById(consumer.consumerKey)
                    .map(this::convert);
            final PerseusOAuthConsumer toCache;
            if (result.isEmpty()) {
                /*
                 * The consumer no longer in the database. Create it.
                 */
                toCache = convert(createConsumerEntity(consumer));
            } else {
                toCache = result.get();
                final String message = String.format(
                        "Caching OAuth Consumer %s (%s) because it is no longer in the database",
                        toCache.consumerKey, toCache.getName());
                LOGGER.warn(message);
            }
            this.consumersByKey.put(consumer.consumerKey, toCache);
            // Returns a copy of the cached consumer, whether newly created or already stored.
            return copyConsumer(toCache);
        } else {
            return copyConsumer(existingConsumer);
        }
    }

    @Override
    public Collection<PerseusOAuthConsumer> getAllConsumers() {
        this.accountRoleService.checkServerAdmin();
        this.checkInit();
        // Iterating the values of a synchronized map needs a manual lock on the map itself.
        synchronized (this.consumersByKey) {
            return this.consumersByKey.values().stream().map(this::copyConsumer).toList();
        }
    }

    private Collection<PerseusOAuthConsumer> loadAllConsumers() {
        return this.oauthConsumerRepository.findAll().stream().map(this::convert).toList();
    }

    @Override
    public boolean hasConsumer(String consumerKey) {
        this.checkInit();
        // Only the cache is consulted; the repository is not queried per call.
        return this.consumersByKey.containsKey(consumerKey);
    }

    @Override
    public PerseusOAuthConsumer getConsumer(String consumerKey) {
        this.checkInit();
        // An unknown key gives null rather than an exception.
        return Optional.ofNullable(this.consumersByKey.get(consumerKey))
                .map(this::copyConsumer)
                .orElse(null);
    }

    @Override
    public PerseusOAuthConsumer getConsumer(OAuthMessage oauthMessage)
            throws OAuthException, IOException {
        this.checkInit();
        // Throws an OAuthException when the message has no consumer key parameter; otherwise the
        // lookup is the same as by key.
        oauthMessage.requireParameters(OAuth.OAUTH_CONSUMER_KEY);
        return getConsumer(oauthMessage.getConsumerKey());
    }

    @Override
    public synchronized PerseusOAuthConsumer removeConsumer(String consumerKey, ICause cause) {
        this.accountRoleService.checkServerAdmin();
        this.checkInit();
        // The cache entry and the stored entity are removed independently: either may be missing,
        // and the result is null when the key was not cached.
        final PerseusOAuthConsumer removed = this.consumersByKey.remove(consumerKey);
        this.oauthConsumerRepository.findById(consumerKey)
                .ifPresent(consumer -> {
                    // The entity is disposed with the clock and cause before it is deleted.
                    consumer.dispose(this.clock, cause);
                    this.oauthConsumerRepository.delete(consumer);
                });
        return removed;
    }

    @Override
    public synchronized void updateConsumer(String key, String newName, boolean newProvisional,
            boolean newTrusted, ICause cause) {
        this.accountRoleService.checkServerAdmin();
        this.checkInit();
        // The cached instance is mutated in place before the repository is consulted; an unknown
        // key is only logged.
        final PerseusOAuthConsumer consumer = this.consumersByKey.get(key);
        if (consumer == null) {
            LOGGER.warn(String.format("Cannot update OAuth Consumer %s because it is not in the cache", key));
            return;
        }
        consumer.setName(newName);
        consumer.setProvisional(newProvisional);
        consumer.setTrusted(newTrusted);
        // The repository update runs only when the entity still exists; a missing entity purges
        // the key from the cache instead.
        final var updated = this.oauthConsumerRepository.findById(key)
                .map(e -> updateConsumer(e, consumer, cause)).map(e -> consumer);
        if (updated.isPresent()) {
            this.consumersByKey.put(key, consumer);
        } else {
            final String message = String.format(
                    "Purging OAuth Consumer cache of consumer %s because it is no longer in the database",
                    key);
            LOGGER.warn(message);
            this.consumersByKey.remove(key);
        }
    }

    /**
     * Empties the cache while holding the same instance lock as the synchronized mutators.
     */
    public synchronized void clearCache() {
        this.consumersByKey.clear();
    }

    private OAuthConsumer createConsumerEntity(PerseusOAuthConsumer consumer) {
        // New entities are saved as provisional, with trusted copied from the consumer, and the
        // builder gets a random UUID supplier and the clock.
        final OAuthConsumer entity = OAuthConsumer.newOAuthConsumer()
                .key(consumer.consumerKey)
                .secret(consumer.consumerSecret)
                .name(consumer.getName()).provisional(true).trusted(consumer.isTrusted())
                .build(UUID::randomUUID, this.clock);
        this.oauthConsumerRepository.save(entity);
        return entity;
    }

    private OAuthConsumer updateConsumer(OAuthConsumer entity,
            PerseusOAuthConsumer consumer, ICause cause) {
        // A consumer with another key is rejected with IllegalArgumentException before the entity
        // is changed.
        if (!Objects.equals(entity.getKey(), consumer.consumerKey)) {
            throw new IllegalArgumentException();
        }
        // Each field is updated with the clock and cause before a single save.
        entity.updateName(consumer.getName(), this.clock, cause);
        entity.updateProvisional(consumer.isProvisional(), this.clock, cause);
        entity.updateTrusted(consumer.isTrusted(), this.clock, cause);
        this.oauthConsumerRepository.save(entity);
        return entity;
    }

    private PerseusOAuthConsumer convert(OAuthConsumer entity) {
        // Rebuilds the consumer from the entity key and encoded secret, then copies the name and
        // the provisional and trusted flags.
        final var result = this.perseusOAuthConsumerFactory
                .createConsumerForUser(entity.getKey(), entity.getEncodedSecret());
        result.setName(entity.getName());
        result.setProvisional(entity.isProvisional());
        result.setTrusted(entity.isTrusted());
        return result;
    }

    private void checkInit() {
        // Checks the flag without locking and then defers to the synchronized initialize, which
        // checks it again so the repository is loaded once.
        if (!this.initialized) {
            this.initialize();
        }
    }

    private synchronized void initialize() {
        if (!this.initialized) {
            loadAllConsumers().stream()
                    .forEach(c -> this.consumersByKey.put(c.consumerKey, c));
        }
        this.initialized = true;
    }

    private PerseusOAuthConsumer copyConsumer(PerseusOAuthConsumer consumer) {
        // Builds a fresh consumer from the callback URL, key, secret and service provider, then
        // copies name, provisional and trusted, so setters called on the returned object do not
        // change the cached one.
        final var result = this.perseusOAuthConsumerFactory.createConsumerForUser(
                consumer.callbackURL, consumer.consumerKey, consumer.consumerSecret,
                consumer.serviceProvider);
        result.setName(consumer.getName());
        result.setProvisional(consumer.isProvisional());
        result.setTrusted(consumer.isTrusted());
        return result;
    }
}
