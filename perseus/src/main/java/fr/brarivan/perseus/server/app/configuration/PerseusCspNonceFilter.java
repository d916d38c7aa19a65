/*
 * Servlet filter that makes a fresh random nonce for each request and writes
 * Content-Security-Policy headers built from a policy template, that nonce and the URL whitelist
 * from ICspWhiteListProvider. The enforced header uses the configured policy or the built-in
 * default, and an optional report-only header uses its own template. The nonce is stored as the
 * request attribute cspNonce so later rendering can put it on elements. Backend paths and static
 * assets skip the filter entirely and get neither CSP nor X-Robots-Tag headers.
 */
package fr.brarivan.perseus.server.app.configuration;

import fr.brarivan.ocp.application.security.services.api.ICspNonceFilter;
import fr.brarivan.perseus.server.common.services.api.ICspWhiteListProvider;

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
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.sirius.web.infrastructure.configuration.mvc.IBackendPathPredicate;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * CSP nonce filter which adds a whitelist of URLs to the Content Security Policy.
 */
@Primary
@Service
public class PerseusCspNonceFilter extends OncePerRequestFilter implements ICspNonceFilter {

	/**
	 * Matched against the lowercased extension of the last path segment, so /assets/Logo.PNG
	 * counts as a static asset.
	 */
	private final List<String> extensionsToIgnore = List.of("css", "js", "map", "json", "ico", "ttf", "woff", "woff2", "jpg", "jpeg", "png", "gif", "webp", "avif", "svg");

	private final ICspWhiteListProvider cspWhiteListProvider;

	/**
	 * Template for String.formatted: %1$s receives the nonce and each %2$s the space-joined
	 * whitelist. With an empty whitelist those spots become empty, which leaves only 'self'.
	 */
	private final String defaultCspPolicy = "default-src 'self'; "
			+ "script-src 'self'; "
			+ "style-src-elem 'self' 'nonce-%1$s' "
			+ "'sha256-47DEQpj8HBSa+/TImW+5JCeuQeRkm5NMpJWZG3hSuFU=' "
			+ "'sha256-GcIIk7CJSUf1ya+bUsGC6qQSIUu5K5xBqZ18shRFcDM=' "
			+ "'sha256-Gt7C0oP1te6wB8zFSE+BdKnmJv4eqq0QxkK1s1vRnlA='; "
			+ "img-src 'self' %2$s; font-src 'self' data:; "
			+ "connect-src 'self' %2$s; "
			+ "base-uri 'self'; "
			+ "form-action 'self' %2$s; "
			+ "frame-ancestors 'self' %2$s; "
			+ "frame-src 'self' %2$s; "
			+ "object-src 'none'; ";

	/**
	 * Shared by all requests; SecureRandom can be called from several threads at once.
	 */
	private final SecureRandom randomizer = new SecureRandom();

	private final String cspPolicy;
	private final String cspReportOnlyPolicy;
	private final boolean enforcePolicy;

	private List<IBackendPathPredicate> backendPathPredicates;

	public PerseusCspNonceFilter(
			@Value("${ocp.security.csp.policy:#{null}}") @Nullable String cspPolicy,
			@Value("${ocp.security.csp.report-only-policy:#{null}}") @Nullable String cspReportOnlyPolicy,
			@Value("${ocp.security.csp.enforce-policy:true}") boolean enforcePolicy,
			List<IBackendPathPredicate> backendPathPredicates,
			ICspWhiteListProvider cspWhiteListProvider) {
		this.cspPolicy = cspPolicy;
		this.cspReportOnlyPolicy = cspReportOnlyPolicy;
		this.enforcePolicy = enforcePolicy;
		this.backendPathPredicates = Objects.requireNonNull(backendPathPredicates);
		this.cspWhiteListProvider = Objects.requireNonNull(cspWhiteListProvider);
	}

	@Override
	protected void doFilterInternal(HttpServletRequest req, HttpServletResponse res, FilterChain chain)
			throws ServletException, IOException {

		Set<String> urlWhitelist = this.cspWhiteListProvider.getUrlWhitelist();
		String urlWhiteListString = "";
		if (!urlWhitelist.isEmpty()) {
			urlWhiteListString = urlWhitelist.stream().collect(Collectors.joining(" "));
		}
		String nonce = this.getNonce();
		// Expose the nonce as a request attribute
		if (this.enforcePolicy || this.cspReportOnlyPolicy != null) {
			req.setAttribute("cspNonce", nonce);
		}

		if (this.enforcePolicy) {
			String policy = this.defaultCspPolicy;
			if (this.cspPolicy != null) {
				// A configured policy is formatted with the same two arguments; if it has no
				// placeholders, the extra arguments are ignored and it is sent unchanged.
				policy = this.cspPolicy;
			}
			String formattedPolicy = policy.formatted(nonce, urlWhiteListString);
			res.setHeader("Content-Security-Policy", formattedPolicy);
		}

		if (this.cspReportOnlyPolicy != null) {
			String reportOnlyPolicy = this.cspReportOnlyPolicy.formatted(nonce, urlWhiteListString);
			res.setHeader("Content-Security-Policy-Report-Only", reportOnlyPolicy);
		}

		// Set on every filtered response, whatever the CSP settings are.
		res.setHeader("X-Robots-Tag", "none");

		chain.doFilter(req, res);

	}

	@Override
	protected boolean shouldNotFilter(HttpServletRequest request) {
		String path = request.getRequestURI();
		// Returning true makes OncePerRequestFilter skip doFilterInternal for this request.
		return this.isBackendPath(path) || this.isStaticAsset(path);
	}

	private boolean isBackendPath(String path) {
		// Plain prefix tests come first, then any injected predicate; e.g. /api/projects matches
		// the first prefix, while /oslc/x matches only through a predicate.
		return path.startsWith("/api")
				|| path.startsWith("/v3/api-docs")
				|| path.startsWith("/subscriptions")
				|| this.backendPathPredicates.stream()
				.anyMatch(backendPathPredicate -> backendPathPredicate.isBackendPath(path));
	}

	private boolean isStaticAsset(String path) {
		boolean staticAsset = false;

		// Extract the last path segment and its extension
		int lastSlash = path.lastIndexOf('/');
		String lastSegment = path;
		// A path with no slash is treated as one segment.
		if (lastSlash >= 0) {
			lastSegment = path.substring(lastSlash + 1);
		}
		// The last dot wins: /assets/app.min.js gives segment app.min.js and extension js, while
		// /projects/abc has no dot and is not an asset.
		int lastDot = lastSegment.lastIndexOf('.');
		if (lastDot >= 0) {
			String extension = lastSegment.substring(lastDot + 1).toLowerCase();
			staticAsset = this.extensionsToIgnore.contains(extension);
		}

		return staticAsset;
	}

	private String getNonce() {
		// 16 random bytes encode to a 24-character Base64 string ending in ==.
		byte[] bytes = new byte[16];
		this.randomizer.nextBytes(bytes);

		return Base64.getEncoder().encodeToString(bytes);
	}
}
