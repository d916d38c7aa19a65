/*
 * Builds and parses the Jama URLs used by the server: OSLC item, service provider and catalog
 * URLs, the browser link to an item, and the server host taken from a root services URI. Each
 * recognizer joins the host string with a path regex and requires the whole URL to match, so
 * trailing query strings or extra segments make a URL unrecognized. The create methods are the
 * exact inverses of these patterns, and project and item ids are always decimal digits.
 */
package fr.brarivan.perseus.server.jama;

import java.net.URI;
import java.nio.file.Path;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class JamaUriUtils {

	/**
	 * Named groups prj and item capture the project and item ids; for host plus
	 * /api/oslc/project/12/item/345 they yield 12 and 345.
	 */
	private static final String JAMA_OSLC_ITEM_REGEXP = "/api/oslc/project/(?<prj>[0-9]+)/item/(?<item>[0-9]+)";

	private static final String JAMA_OSLC_ITEM_PATTERN = "%s/api/oslc/project/%d/item/%d";

	/**
	 * In this pattern the item id comes before the project id, which is why createItemSourceURL
	 * passes its arguments in swapped order.
	 */
	private static final String JAMA_ITEM_SOURCE_PATTERN = "%s/perspective.req#/items/%d?projectId=%d";

	private static final String JAMA_OSLC_SERVICE_PROVIDER_REGEXP = "/api/oslc/catalog/service/(?<prj>[0-9]+)";

	private static final String JAMA_OSLC_SERVICE_PROVIDER_PATTERN = "%s/api/oslc/catalog/service/%d";

	private static final String JAMA_OSLC_CATALOG_REGEXP = "/api/oslc/catalog";

	private static final String JAMA_OSLC_CATALOG_PATTERN = "%s/api/oslc/catalog";

	private JamaUriUtils() {
	}

	public static String getJamaServerHost(String rootServicesURI) {
		URI uri = URI.create(rootServicesURI);
		return uri.getScheme() + "://" + uri.getAuthority();
	}

	public static int extractJamaProjectIdFromServiceProviderUri(String jamaServerHost, String serviceProviderURI)
			throws IllegalArgumentException {
		// The host is concatenated into the regex as is and matches() requires the whole URI to
		// match, so the host must be given in exactly the form used to build the URI.
		Pattern pattern = Pattern.compile(jamaServerHost + JAMA_OSLC_SERVICE_PROVIDER_REGEXP);
		Matcher matcher = pattern.matcher(serviceProviderURI);
		if (matcher.matches()) {
			return Integer.valueOf(matcher.group("prj"));
		} else {
			throw new IllegalArgumentException("Not a valid Jama item URI");
		}
	}

	public static int extractJamaProjectIdFromItemUri(String jamaServerHost, String url)
			throws IllegalArgumentException {
		Pattern pattern = Pattern.compile(jamaServerHost + JAMA_OSLC_ITEM_REGEXP);
		Matcher matcher = pattern.matcher(url);
		if (matcher.matches()) {
			return Integer.valueOf(matcher.group("prj"));
		} else {
			throw new IllegalArgumentException("Not a valid Jama item URI");
		}
	}

	public static Integer extractItemIdFromItemUri(String jamaServerHost, String url) throws IllegalArgumentException {
		Pattern pattern = Pattern.compile(jamaServerHost + JAMA_OSLC_ITEM_REGEXP);
		Matcher matcher = pattern.matcher(url);
		if (matcher.matches()) {
			return Integer.valueOf(matcher.group("item"));
		} else {
			throw new IllegalArgumentException("Not a valid Jama item URI");
		}
	}

	public static boolean isItemURL(String jamaServerHost, String url) {
		return url.matches(jamaServerHost + JAMA_OSLC_ITEM_REGEXP);
	}

	public static String createItemURL(String jamaServerHost, int jamaProjectId, int itemId) {
		return String.format(JAMA_OSLC_ITEM_PATTERN, jamaServerHost, jamaProjectId, itemId);
	}

	public static String createItemSourceURL(String jamaServerHost, int jamaProjectId, int itemId) {
		return String.format(JAMA_ITEM_SOURCE_PATTERN, jamaServerHost, itemId, jamaProjectId);
	}

	public static boolean isCatalogURL(String jamaServerHost, String url) {
		return url.matches(jamaServerHost + JAMA_OSLC_CATALOG_REGEXP);
	}

	public static String createCatalogURL(String jamaServerHost) {
		return String.format(JAMA_OSLC_CATALOG_PATTERN, jamaServerHost);
	}

	public static boolean isServiceProviderURL(String jamaServerHost, String url) {
		return url.matches(jamaServerHost + JAMA_OSLC_SERVICE_PROVIDER_REGEXP);
	}

	public static String createServiceProviderURL(String jamaServerHost, int jamaProjectId) {
		return String.format(JAMA_OSLC_SERVICE_PROVIDER_PATTERN, jamaServerHost, jamaProjectId);
	}

	/**
	 * Reads the third path segment as the project id, e.g. path /a/b/42/c gives 42; any failure,
	 * such as a malformed URI or fewer than three segments, returns an empty Optional rather than
	 * throwing.
	 */
	public static Optional<String> extractProjectId(final String modelObjectUrl) {
		try {
			final URI modelObjectUri = URI.create(modelObjectUrl);
			final var path = Path.of(modelObjectUri.getPath());
			final String projectId = path.subpath(2, 3).toString();
			return Optional.of(projectId);
		} catch (Exception e) {
			return Optional.empty();
		}
	}

}
