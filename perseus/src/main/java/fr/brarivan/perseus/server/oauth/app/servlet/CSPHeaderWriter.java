/*
 * Builds and attaches a Content-Security-Policy `frame-ancestors` header listing the origins
 * allowed to frame this server's pages. The origin set merges two sources: the host URL of each
 * registered friend's root-services URI, and a JSON array of strings read from a configurable
 * resource. The set is built lazily on the first header write and rebuilt whenever a friend is
 * created or deleted. Each rebuild swaps in a whole new set through a volatile field, so readers
 * never see a half-built one.
 */
package fr.brarivan.perseus.server.oauth.app.servlet;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.oauth.entities.IOAuthFriend;
import fr.brarivan.perseus.server.oauth.boundedcontexts.repositories.IOAuthFriendRepository;
import fr.brarivan.perseus.server.oauth.services.OAuthFriendCreated;
import fr.brarivan.perseus.server.oauth.services.OAuthFriendDeleted;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.EventListener;
import org.springframework.core.io.Resource;
import org.springframework.security.web.header.HeaderWriter;
import org.springframework.stereotype.Component;

/**
 * Adds the appropriate Content-Security-Policy header,
 * ensuring this doesn't supersede any existing header.
 *
 */
@Component
public class CSPHeaderWriter implements HeaderWriter {
    
    private static final Logger LOG = LoggerFactory.getLogger(CSPHeaderWriter.class);
    
    private static final String CONTENT_SECURITY_POLICY_HEADER = "Content-Security-Policy";
    
    private IOAuthFriendRepository friendRepository;
    
    private Resource cspWhitelistResource;
    
    /**
     * Null until the first load; afterwards it is only ever replaced as a whole, never mutated in
     * place.
     */
    private volatile Set<String> urlWhitelist;
    
    public CSPHeaderWriter(IOAuthFriendRepository friendRepository,
            @Value("${perseus.csp.whitelist:csp-whitelist.json}") Resource whitelistResource) {
        this.friendRepository = Objects.requireNonNull(friendRepository);
        this.cspWhitelistResource = Objects.requireNonNull(whitelistResource);
    }
    
    /**
     * @see HeaderWriter#writeHeaders(HttpServletRequest, HttpServletResponse)
     */
    @Override
    public void writeHeaders(HttpServletRequest request, HttpServletResponse response) {
        // Lazy first load. Until then no friend event may have fired, so the whitelist would
        // otherwise stay unbuilt.
        if (urlWhitelist == null) {
            reloadWhitelist();
        }
        // An empty whitelist means no header is written at all. A header already set elsewhere in
        // the response is left untouched.
        if (!urlWhitelist.isEmpty() && !response.containsHeader(CONTENT_SECURITY_POLICY_HEADER)) {
            String policyDirectives = "frame-ancestors 'self' "
                    + urlWhitelist.stream().collect(Collectors.joining(" "));
            response.setHeader(CONTENT_SECURITY_POLICY_HEADER, policyDirectives);
        }
    }
    
    private static String getHostURL(String url) throws MalformedURLException {
        URL parsedUrl = new URL(url);
        // getPort() returns -1 when the URL has no explicit port, so only an explicit port is
        // kept. A default port is not added.
        String port = parsedUrl.getPort() > 0 ? ":" + parsedUrl.getPort() : "";
        return parsedUrl.getProtocol() + "://" + parsedUrl.getHost() + port;
    }
    
    /**
     * Friend changes alter the first source of origins, so the cached set is rebuilt.
     */
    @EventListener
    public void onFriendCreated(OAuthFriendCreated evt) {
        reloadWhitelist();
    }
    
    @EventListener
    public void onFriendDeleted(OAuthFriendDeleted evt) {
        reloadWhitelist();
    }
    
    /**
     * Synchronized so concurrent rebuilds from events and the lazy load run one at a time. The
     * LinkedHashSet drops duplicate origins and keeps insertion order, friends first, for the
     * header.
     */
    private synchronized void reloadWhitelist() {
        Set<String> urls = new LinkedHashSet<>();
        urls.addAll(this.friendRepository.findAll().stream()
                .map(IOAuthFriend::getRootServicesURI).map(uri -> {try {
                    return getHostURL(uri);
                } catch (Exception e1) {
                    LOG.warn("A friend has been registered with an invalid URI: " + uri);
                    // An unparsable friend URI is logged and dropped by the following filter, so
                    // one bad entry does not stop the rebuild.
                    return null;
                }}).filter(Objects::nonNull).toList());
        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("Loading CSP whitelist from '%s'", this.cspWhitelistResource));
        }
        try (InputStream is = new BufferedInputStream(this.cspWhitelistResource
                .getInputStream())) {
            ObjectMapper om = new ObjectMapper();
            String[] configuredWhitelist = om.reader().readValue(is, String[].class);
            urls.addAll(Arrays.asList(configuredWhitelist));
        } catch (Exception e) {
            LOG.error("Unable to read contents of the CSP whitelist configuration file "
                    + this.cspWhitelistResource, e);
        }
        // Publishing happens even when the file could not be read, in which case the set holds
        // only the friend origins.
        this.urlWhitelist = urls;
    }
    
}
