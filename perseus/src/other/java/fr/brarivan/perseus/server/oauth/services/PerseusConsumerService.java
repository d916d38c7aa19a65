/*
 * Caches OAuth consumers in memory, mirrors them in the consumer repository, and hands callers
 * copies rather than the cached objects. The cache is filled lazily: each public method except
 * clearCache calls checkInit first, which loads every stored consumer once. Adds, removals and
 * updates run as synchronized methods on the service and write through to the repository, while
 * reads go straight to the synchronized map. Listing, removal and update are limited by Spring
 * Security to authenticated users with the server admin role.
 */
package fr.brarivan.perseus.server.oauth.services;

import fr.brarivan.perseus.server.oauth.dto.PerseusOAuthConsumer;
import fr.brarivan.perseus.server.oauth.entities.IOAuthConsumer;
import fr.brarivan.perseus.server.oauth.entities.IOAuthEntityFactory;
import fr.brarivan.perseus.server.oauth.repositories.IOAuthConsumerRepository;
import fr.brarivan.perseus.server.oauth.services.api.IOAuthConsumerService;

import java.io.IOException;
import java.time.Clock;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.oauth.OAuthException;
import net.oauth.OAuthMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;

@Service
public class PerseusConsumerService implements IOAuthConsumerService {
    private static final Logger LOGGER = LoggerFactory.getLogger(PerseusConsumerService.class);

    @Autowired
    @Qualifier("microSecondClock")
    private Clock clock;

    @Autowired
    private IOAuthConsumerRepository oauthConsumerRepository;

    @Autowired
    private IOAuthEntityFactory oauthEntityFactory;

    /**
     * Insertion-ordered, so listing returns consumers in load or add order; the wrapper makes
     * single operations thread-safe.
     */
    private Map<String, PerseusOAuthConsumer> consumersByKey = Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * Set once the repository has been read; clearCache does not reset it, so a cleared cache is
     * not reloaded by checkInit.
     */
    private boolean initialized;

    public PerseusConsumerService() {
    }

    /**
     * Returns a copy of the cached consumer, whether new to the database, already stored or
     * already cached.
     */
    @Override
    public synchronized PerseusOAuthConsumer addConsumer(PerseusOAuthConsumer consumer) {
        checkInit();
        // Reserves the key with the caller's object first, so unsynchronized readers may briefly
        // see it; a non-null result means the key was already cached and nothing is written.
        PerseusOAuthConsumer existingConsumer = consumersByKey.putIfAbsent(consumer.consumerKey, consumer);
        if (existingConsumer == null) {
            // On a cache miss a stored row wins over the argument; otherwise a new entity is saved
            // from the argument.
            Optional<PerseusOAuthConsumer> result = oauthConsumerRepository.findById(consumer.consumerKey).map(this::convert);
            PerseusOAuthConsumer toCache;
            if (result.isEmpty()) {
                toCache = convert(createConsumerEntity(consumer));
            } else {
                toCache = result.get();
                LOGGER.warn(String.format("Caching OAuth Consumer %s (%s) because it is no longer in the database", toCache.consumerKey, toCache.getName()));
            }
            // Replaces the reserved entry; the cached value comes from convert, so callback URL
            // and service provider are null even if the argument had them.
            consumersByKey.put(consumer.consumerKey, toCache);
            return copyConsumer(toCache);
        } else {
            return copyConsumer(existingConsumer);
        }
    }

    @Override
    @PreAuthorize("isAuthenticated() && hasRole('Server Admin')")
    public Collection<PerseusOAuthConsumer> getAllConsumers() {
        checkInit();
        synchronized (consumersByKey) {
            // Iterating a synchronized map needs the map's own lock; each element is copied, so
            // callers cannot change cached state.
            return consumersByKey.values().stream().map(this::copyConsumer).toList();
        }
    }

    private Collection<PerseusOAuthConsumer> loadAllConsumers() {
        return oauthConsumerRepository.findAll().stream().map(this::convert).toList();
    }

    @Override
    public boolean hasConsumer(String consumerKey) {
        checkInit();
        // Checks the cache only, never the repository.
        return consumersByKey.containsKey(consumerKey);
    }

    @Override
    public PerseusOAuthConsumer getConsumer(String consumerKey) {
        checkInit();
        // Returns null, not an exception, for an unknown key.
        return Optional.ofNullable(consumersByKey.get(consumerKey)).map(this::copyConsumer).orElse(null);
    }

    @Override
    public PerseusOAuthConsumer getConsumer(OAuthMessage oauthMessage) throws OAuthException, IOException {
        checkInit();
        // Fails with an OAuthException when the consumer key parameter is missing.
        oauthMessage.requireParameters("oauth_consumer_key");
        return getConsumer(oauthMessage.getConsumerKey());
    }

    @Override
    @PreAuthorize("isAuthenticated() && hasRole('Server Admin')")
    public synchronized PerseusOAuthConsumer removeConsumer(String consumerKey) {
        checkInit();
        // Removes from cache and repository independently; returns the cached object itself, not a
        // copy, or null if it was not cached.
        PerseusOAuthConsumer removed = consumersByKey.remove(consumerKey);
        oauthConsumerRepository.deleteById(consumerKey);
        return removed;
    }

    @Override
    @PreAuthorize("isAuthenticated() && hasRole('Server Admin')")
    public synchronized void updateConsumer(String key, String newName, boolean newProvisional, boolean newTrusted) {
        checkInit();
        PerseusOAuthConsumer consumer = consumersByKey.get(key);
        if (consumer == null) {
            LOGGER.warn(String.format("Cannot update OAuth Consumer %s because it is not in the cache", key));
            return;
        }
        // The cached object is changed in place before the repository is checked.
        consumer.setName(newName);
        consumer.setProvisional(newProvisional);
        consumer.setTrusted(newTrusted);

        // Writes the new values into the stored entity when it exists; the mapped result is the
        // cached consumer and only signals presence.
        Optional<PerseusOAuthConsumer> updated = oauthConsumerRepository.findById(key).map(e -> updateConsumer(e, consumer)).map(e -> consumer);
        if (updated.isPresent()) {
            consumersByKey.put(key, consumer);
        } else {
            LOGGER.warn(String.format("Purging OAuth Consumer cache of consumer %s because it is no longer in the database", key));
            // A consumer missing from the database is dropped from the cache rather than
            // recreated.
            consumersByKey.remove(key);
        }
    }

    public synchronized void clearCache() {
        consumersByKey.clear();
    }

    private IOAuthConsumer createConsumerEntity(PerseusOAuthConsumer consumer) {
        IOAuthConsumer entity = oauthEntityFactory.createConsumer();
        entity.setKey(consumer.consumerKey);
        entity.setEncodedSecret(consumer.consumerSecret);
        entity.setName(consumer.getName());
        // New entities are always saved as provisional, whatever the argument says.
        entity.setProvisional(true);
        entity.setTrusted(consumer.isTrusted());
        oauthConsumerRepository.save(entity);
        return entity;
    }

    private IOAuthConsumer updateConsumer(IOAuthConsumer entity, PerseusOAuthConsumer consumer) {
        // Keeps one consumer's values from being saved into another's row.
        if (!Objects.equals(entity.getKey(), consumer.consumerKey)) {
            throw new IllegalArgumentException();
        }
        entity.setEncodedSecret(consumer.consumerSecret);
        entity.setName(consumer.getName());
        entity.setProvisional(consumer.isProvisional());
        entity.setTrusted(consumer.isTrusted());
        oauthConsumerRepository.save(entity);
        return entity;
    }

    private PerseusOAuthConsumer convert(IOAuthConsumer entity) {
        // Only key and encoded secret come from the entity; callback URL and service provider stay
        // null.
        PerseusOAuthConsumer result = new PerseusOAuthConsumer(null, entity.getKey(), entity.getEncodedSecret(), null);
        result.setName(entity.getName());
        result.setProvisional(entity.isProvisional());
        result.setTrusted(entity.isTrusted());
        return result;
    }

    /*
     * WARNING Remember to put a @PostConstruct annotation on methods if we remove the lazy read on
     * all consumers!
     */
    private void checkInit() {
        if (!initialized) {
            initialize();
        }
    }

    private synchronized void initialize() {
        // Checked again under the lock, so two threads that both pass checkInit load only once.
        if (!initialized) {
            loadAllConsumers().stream().forEach(c -> consumersByKey.put(c.consumerKey, c));
        }
        initialized = true;
    }

    private PerseusOAuthConsumer copyConsumer(PerseusOAuthConsumer consumer) {
        PerseusOAuthConsumer result = new PerseusOAuthConsumer(consumer.callbackURL, consumer.consumerKey, consumer.consumerSecret, consumer.serviceProvider);
        result.setName(consumer.getName());
        result.setProvisional(consumer.isProvisional());
        result.setTrusted(consumer.isTrusted());
        return result;
    }

}
