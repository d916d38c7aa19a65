/*
 * Finds stored OAuth friends either directly through the repository, by key or root services URL,
 * or by testing every friend against a URL. The test comes from an injected builder function that
 * turns a resource URL into a predicate on a friend, so what a match means is decided outside this
 * class.
 */
package fr.brarivan.perseus.server.oauth.services;

import fr.brarivan.perseus.server.oauth.entities.IOAuthFriend;
import fr.brarivan.perseus.server.oauth.repositories.IOAuthFriendRepository;
import fr.brarivan.perseus.server.oauth.services.api.IOAuthFriendService;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Lookup of OAuth friends.
 * 
 * @see IOAuthFriendService
 */
@Service
public class OAuthFriendService implements IOAuthFriendService {

    @Autowired
    private IOAuthFriendRepository oauthFriendRepository;

    /**
     * Applied once per lookup to produce the filter for that URL.
     */
    @Autowired
    private Function<URL, Predicate<IOAuthFriend>> oauthFriendSupportsURLPredicateBuilder;

    @Override
    public Optional<IOAuthFriend> findOAuthFriendForResource(URL resourceUrl) {
        // Loads all friends on each call and returns the first that passes; with several matches,
        // the winner depends on the order findAll returns.
        return oauthFriendRepository.findAll().stream().filter(oauthFriendSupportsURLPredicateBuilder.apply(resourceUrl))
                .findFirst();
    }
    
    @Override
    public Optional<IOAuthFriend> findOAuthFriendForResource(String resourceUrl) {
        try {
            URL url = new URL(resourceUrl);
            return oauthFriendRepository.findAll().stream()
                    .filter(oauthFriendSupportsURLPredicateBuilder.apply(url)).findFirst();
        } catch (MalformedURLException e) {
            // An unparsable string yields an empty result instead of an exception.
            return Optional.empty();
        }
    }

    @Override
    public Optional<IOAuthFriend> findFriendByKey(String friendKey) {
        // The friend key is the repository's ID.
        return oauthFriendRepository.findById(friendKey);
    }

    @Override
    public Optional<IOAuthFriend> findFriendByRootServicesURI(String rootServicesURI) {
        return oauthFriendRepository.findByRootServicesUrl(rootServicesURI);
    }

}
