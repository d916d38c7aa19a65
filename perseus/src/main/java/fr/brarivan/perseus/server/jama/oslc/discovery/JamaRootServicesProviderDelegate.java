/*
 * Lets OSLC root-services discovery recognise and serve Jama servers. A root-services URL matches
 * only when the repository holds a friend with that URI string whose type is exactly "JAMA". Both
 * test and getRootServices run the same lookup, and each call queries the repository afresh.
 * Calling getRootServices for a URL that test rejects throws NoSuchElementException.
 */
package fr.brarivan.perseus.server.jama.oslc.discovery;

import fr.brarivan.perseus.server.oauth.entities.IOAuthFriend;
import fr.brarivan.perseus.server.oauth.boundedcontexts.repositories.IOAuthFriendRepository;
import fr.brarivan.perseus.server.oslc.api.IOslcRootServices;
import fr.brarivan.perseus.server.oslc.api.IOslcRootServicesProviderDelegate;

import java.io.IOException;
import java.net.URL;
import java.util.Objects;
import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * The {@link IOslcRootServicesProviderDelegate} implementation for the Jama Connect OSLC adaptor. */
@Component
public class JamaRootServicesProviderDelegate implements IOslcRootServicesProviderDelegate {
	private final IOAuthFriendRepository friendRepository;

	public JamaRootServicesProviderDelegate(IOAuthFriendRepository friendRepository) {
		this.friendRepository = Objects.requireNonNull(friendRepository);
	}

	@Override
	public boolean test(URL rootServicesURL) {
		return findJamaFriend(rootServicesURL).isPresent();
	}

	@Override
	public IOslcRootServices getRootServices(URL rootServicesURL) throws IOException {
		// Each call builds a new JamaRootServices around the friend found; nothing is cached
		// between calls.
		return findJamaFriend(rootServicesURL).map(friend -> new JamaRootServices(friend)).orElseThrow();
	}

	private Optional<IOAuthFriend> findJamaFriend(URL rootServicesURL) {
		// The URL's string form is passed to the repository unchanged; a friend of any other type,
		// or with a null type, is filtered out, and the cast retypes the result to IOAuthFriend.
		return friendRepository.findByRootServicesUri(rootServicesURL.toString()).filter(friend -> "JAMA".equals(friend.getType())).map(IOAuthFriend.class::cast);
	}

}
