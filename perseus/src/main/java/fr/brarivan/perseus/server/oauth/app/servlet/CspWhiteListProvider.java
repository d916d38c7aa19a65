/*
 * Builds and caches the set of origins (scheme, host and optional port) for a content security
 * policy whitelist. It combines the root services URIs of the registered OAuth friends with
 * entries read from a JSON array of strings in a configured resource. The set is built on the
 * first call to getUrlWhitelist and rebuilt whenever a friend is created or deleted. Each rebuild
 * runs under a lock and is published through a volatile field only after it is complete.
 */
package fr.brarivan.perseus.server.oauth.app.servlet;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.common.services.api.ICspWhiteListProvider;
import fr.brarivan.perseus.server.oauth.boundedcontexts.OAuthFriend;
import fr.brarivan.perseus.server.oauth.boundedcontexts.events.OAuthFriendCreatedEvent;
import fr.brarivan.perseus.server.oauth.boundedcontexts.events.OAuthFriendDeletedEvent;
import fr.brarivan.perseus.server.oauth.boundedcontexts.repositories.IOAuthFriendRepository;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.EventListener;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

@Component
public class CspWhiteListProvider implements ICspWhiteListProvider {
	private static final Logger LOG = LoggerFactory.getLogger(CspWhiteListProvider.class);

	private IOAuthFriendRepository friendRepository;

	private Resource cspWhitelistResource;

	/**
	 * Null until the first reload; each reload replaces it with a new set rather than editing the
	 * old one.
	 */
	private volatile Set<String> urlWhitelist;

	public CspWhiteListProvider(IOAuthFriendRepository friendRepository,
			@Value("${perseus.csp.whitelist:csp-whitelist.json}") Resource whitelistResource) {
		this.friendRepository = Objects.requireNonNull(friendRepository);
		this.cspWhitelistResource = Objects.requireNonNull(whitelistResource);
	}

	@Override
	public Set<String> getUrlWhitelist() {
		// The check happens outside the lock, so two concurrent first callers may both reload; the
		// last assignment wins.
		if (urlWhitelist == null) {
			this.reloadWhitelist();
		}
		return urlWhitelist;
	}

	private static String getHostURL(String url) throws MalformedURLException {
		URL parsedUrl = new URL(url);
		String port = parsedUrl.getPort() > 0 ? (":" + parsedUrl.getPort()) : "";
		return parsedUrl.getProtocol() + "://" + parsedUrl.getHost() + port;
	}

	@EventListener
	public void onFriendCreated(OAuthFriendCreatedEvent evt) {
		this.reloadWhitelist();
	}

	@EventListener
	public void onFriendDeleted(OAuthFriendDeletedEvent evt) {
		this.reloadWhitelist();
	}

	private synchronized void reloadWhitelist() {
		// Register the rootservices of the registered friends
		Set<String> urls = new LinkedHashSet<>();
		// Friend origins are added first and the set keeps insertion order; duplicates collapse,
		// and URIs that fail to parse are logged and dropped.
		urls.addAll(friendRepository.findAll().stream().map(OAuthFriend::getRootServicesUri).map((uri) -> {
			try {
				return CspWhiteListProvider.getHostURL(uri);
			} catch (Exception e) {
				LOG.warn("A friend has been registered with an invalid URI: " + uri);
				// Return null on error then filter out null values
				return null;
			}
		}).filter(Objects::nonNull).toList());

		// Register an arbitrary list of trusted URLs
		if (LOG.isInfoEnabled()) {
			LOG.info(String.format("Loading CSP whitelist from '%s'", cspWhitelistResource));
		}
		// If the resource cannot be read or is not a JSON string array, the error is logged and
		// the whitelist keeps only the friend origins.
		try (InputStream is = new BufferedInputStream(this.cspWhitelistResource.getInputStream())) {
			ObjectMapper om = new ObjectMapper();
			String[] configuredWhitelist = om.reader().readValue(is, String[].class);
			urls.addAll(Stream.of(configuredWhitelist).filter(this::isAcceptableUrl).toList());
		} catch (Exception e) {
			LOG.error("Unable to read contents of the CSP whitelist configuration file " + cspWhitelistResource, e);
		}
		this.urlWhitelist = urls;
	}

	private boolean isAcceptableUrl(String candidate) {
		boolean result = candidate != null && (candidate.startsWith("http://") || candidate.startsWith("https://"));
		if (result) {
			try {
				URI uri = URI.create(candidate);
				result = (uri.getPath() == null || uri.getPath().length() == 0) && uri.getAuthority() != null
						&& uri.getAuthority().length() > 0;
				result = result && uri.getQuery() == null && uri.getFragment() == null && uri.getUserInfo() == null;
			} catch (Exception e) {
				LOG.warn(String.format(
						"Invalid configuration in file %s:"
								+ " entry '%s' will be ignored as it is not a valid URL. Fix it and restart the server if needed.",
						this.cspWhitelistResource.getFilename(), candidate));
				result = false;
			}
		}
		if (!result) {
			LOG.warn(String.format(
					"Invalid configuration in file %s:"
							+ " entry '%s' will be ignored as it is not an acceptable URL. Fix it and restart the server if needed.",
					this.cspWhitelistResource.getFilename(), candidate));
		}
		return result;
	}

}
