/*
 * Servlet filter that sets Content-Security-Policy headers carrying a fresh nonce for each page
 * served to the browser. Each filtered request gets 16 SecureRandom bytes, Base64-encoded, stored
 * in the "cspNonce" request attribute and put in place of %s in the enforced policy, the
 * report-only policy, or both. Backend paths and files with a static-asset extension skip the
 * filter. CspNonceIndexProcessor later reads the same attribute to put the nonce into the index
 * page.
 */
package fr.brarivan.ocp.infrastructure.security;

import fr.brarivan.ocp.application.security.services.api.ICspNonceFilter;

import jakarta.annotation.Nullable;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.web.infrastructure.configuration.mvc.IBackendPathPredicate;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.filter.OncePerRequestFilter;

@Service
public class CspNonceFilter extends OncePerRequestFilter implements ICspNonceFilter {

    /**
     * Compared with the lowercased text after the last dot of the final path segment.
     */
    private final List<String> extensionsToIgnore = List.of(
            "css", "js", "map", "json",
            "ico", "ttf", "woff", "woff2",
            "jpg", "jpeg", "png", "gif", "webp", "avif", "svg"
    );

    // Policy used when none is configured; %s receives the request nonce
    private final String defaultCspPolicy = """
            default-src 'none'; \
            script-src 'self'; \
            style-src-elem 'self' 'nonce-%s' 'sha256-47DEQpj8HBSa+/TImW+5JCeuQeRkm5NMpJWZG3hSuFU=' 'sha256-GcIIk7CJSUf1ya+bUsGC6qQSIUu5K5xBqZ18shRFcDM=' 'sha256-Gt7C0oP1te6wB8zFSE+BdKnmJv4eqq0QxkK1s1vRnlA='; \
            img-src 'self'; \
            font-src 'self' data:; \
            connect-src 'self'; \
            base-uri 'self'; \
            form-action 'self'; \
            frame-ancestors 'none'; \
            object-src 'none'; \
            """;

    private final SecureRandom randomizer;

    private final String cspPolicy;

    private final String cspReportOnlyPolicy;

    private final boolean enforcePolicy;

    private final List<IBackendPathPredicate> backendPathPredicates;

    /**
     * Both policies are null when not configured; enforcement defaults to true, and then the
     * built-in policy is used unless one is configured.
     */
    public CspNonceFilter(@Value("${ocp.security.csp.policy:#{null}}") @Nullable String cspPolicy,
                          @Value("${ocp.security.csp.report-only-policy:#{null}}") @Nullable String cspReportOnlyPolicy,
                          @Value("${ocp.security.csp.enforce-policy:true}") boolean enforcePolicy,
                          List<IBackendPathPredicate> backendPathPredicates) {
        this.randomizer = new SecureRandom();
        this.cspPolicy = cspPolicy;
        this.cspReportOnlyPolicy = cspReportOnlyPolicy;
        this.enforcePolicy = enforcePolicy;
        this.backendPathPredicates = Objects.requireNonNull(backendPathPredicates);
    }

    @Override
    protected void doFilterInternal(HttpServletRequest req, HttpServletResponse res, FilterChain chain) throws ServletException, IOException {
        var nonce = this.getNonce();

        // Set only when some header will carry the nonce; otherwise the index processor
        // substitutes an empty string.
        if (this.enforcePolicy || this.cspReportOnlyPolicy != null) {
            req.setAttribute("cspNonce", nonce);
        }

        if (this.enforcePolicy) {
            var policy = this.defaultCspPolicy;
            if (this.cspPolicy != null) {
                policy = this.cspPolicy;
            }
            // Configured policies are format patterns too, so each %s receives the nonce and any
            // other % is read as a format specifier.
            var formattedPolicy = policy.formatted(nonce);
            res.setHeader("Content-Security-Policy", formattedPolicy);
        }

        if (this.cspReportOnlyPolicy != null) {
            var reportOnlyPolicy = this.cspReportOnlyPolicy.formatted(nonce);
            res.setHeader("Content-Security-Policy-Report-Only", reportOnlyPolicy);
        }

        chain.doFilter(req, res);
    }

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) {
        var path = request.getRequestURI();
        // getRequestURI excludes the query string, so "/app.js?v=2" is still seen as a static
        // asset.
        return this.isBackendPath(path) || this.isStaticAsset(path);
    }

    private boolean isBackendPath(String path) {
        // Plain prefix tests, so "/apiary" counts as backend as well as "/api/x".
        return path.startsWith("/api") || path.startsWith("/v3/api-docs") || path.startsWith("/subscriptions") || this.backendPathPredicates.stream().anyMatch(backendPathPredicate -> backendPathPredicate.isBackendPath(path));
    }

    /**
     * Example: "/assets/Logo.PNG" has segment "Logo.PNG" and extension "png", so it is skipped;
     * "/projects/abc" has no dot and is filtered. Dots in earlier segments are ignored.
     */
    private boolean isStaticAsset(String path) {
        boolean staticAsset = false;

        final int lastSlash = path.lastIndexOf('/');
        String lastSegment = path;
        if (lastSlash >= 0) {
            lastSegment = path.substring(lastSlash + 1);
        }
        final int lastDot = lastSegment.lastIndexOf('.');
        if (lastDot >= 0) {
            final var extension = lastSegment.substring(lastDot + 1).toLowerCase();
            staticAsset = this.extensionsToIgnore.contains(extension);
        }
        return staticAsset;
    }

    private String getNonce() {
        // 16 bytes encode to a 24-character Base64 string.
        var bytes = new byte[16];
        this.randomizer.nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }
}
