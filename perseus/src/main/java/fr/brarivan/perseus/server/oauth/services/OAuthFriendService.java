/*
 * Looks up OAuth friends from the repository by key, by root services URI, or by which friend
 * supports a resource URL. URL matching loads every friend and keeps the first one accepted by a
 * predicate built from the URL through the injected function, so the result depends on the order
 * in which the repository returns friends.
 */
package fr.brarivan.perseus.server.oauth.services;

import fr.brarivan.perseus.server.oauth.boundedcontexts.OAuthFriend;
import fr.brarivan.perseus.server.oauth.boundedcontexts.repositories.IOAuthFriendRepository;
import fr.brarivan.perseus.server.oauth.services.api.IOAuthFriendService;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import org.springframework.stereotype.Service;

/**
 * {@link IOAuthFriendService} implementation.
 *
 */
@Service
public class OAuthFriendService implements IOAuthFriendService {

    private final IOAuthFriendRepository oauthFriendRepository;

    /**
     * Builds, for a given URL, the test deciding whether a friend serves that URL.
     */
    private final Function<URL, Predicate<OAuthFriend>> oauthFriendSupportsURLPredicateBuilder;

    public OAuthFriendService(IOAuthFriendRepository oauthFriendRepository,
            Function<URL, Predicate<OAuthFriend>> oauthFriendSupportsURLPredicateBuilder) {
        this.oauthFriendRepository = Objects.requireNonNull(oauthFriendRepository);
        this.oauthFriendSupportsURLPredicateBuilder = Objects
                .requireNonNull(oauthFriendSupportsURLPredicateBuilder);
    }

    @Override
    public Optional<OAuthFriend> findOAuthFriendForResource(final URL resourceUrl) {
        // A new predicate is built on each call; an empty repository or no match gives an empty
        // Optional.
        return oauthFriendRepository.findAll().stream()
                .filter(oauthFriendSupportsURLPredicateBuilder.apply(resourceUrl)).findFirst();
    }

    @Override
    public Optional<OAuthFriend> findOAuthFriendForResource(final String resourceUrl) {
        // A string that is not a valid URL yields an empty Optional instead of an exception.
        try {
            final var url = new URL(resourceUrl);
            return oauthFriendRepository.findAll().stream()
                    .filter(oauthFriendSupportsURLPredicateBuilder.apply(url)).findFirst();
        } catch (MalformedURLException e) {
            return Optional.empty();
        }
    }

    @Override
    public Optional<OAuthFriend> findFriendByKey(final String friendKey) {
        return this.oauthFriendRepository.findById(friendKey);
    }

    @Override
    public Optional<OAuthFriend> findFriendByRootServicesURI(final String rootServicesURI) {
        return this.oauthFriendRepository.findByRootServicesUri(rootServicesURI);
    }

}
