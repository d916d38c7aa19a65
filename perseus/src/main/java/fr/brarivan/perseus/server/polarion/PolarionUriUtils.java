/*
 * Derives the Polarion server host and REST API base from a root services URI, and parses or
 * builds OSLC service provider and work item URLs under "/polarion/oslc/services/projects/". Each
 * parsing method compiles the given host followed by a fixed pattern and requires a full match. A
 * failed match throws IllegalArgumentException.
 */
package fr.brarivan.perseus.server.polarion;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PolarionUriUtils {
	
	/**
	 * The \S+ groups are greedy and may contain "/". For ".../projects/A/workitems/B/workitems/C",
	 * prj is "A/workitems/B" and item is "C".
	 */
	private static final String POLARION_OSLC_ITEM_REGEXP = "/polarion/oslc/services/projects/(?<prj>\\S+)/workitems/(?<item>\\S+)";
	
	private static final String POLARION_OSLC_SERVICE_PROVIDER_REGEXP = "/polarion/oslc/services/projects/(?<prj>\\S+)";
	
	private static final String POLARION_OSLC_SERVICE_PROVIDER_PATTERN = "%s/polarion/oslc/services/projects/%s";
	
	private PolarionUriUtils() {
		// Prevent utility class from being instantiated
	}
	
	public static String getPolarionServerHost(String rootServicesURI) {
		final URI uri = URI.create(rootServicesURI);
		return uri.getScheme() + "://" + uri.getAuthority();
	}
	
	public static String getPolarionServerAPIUrl(String rootServicesURI) {
		return getPolarionServerHost(rootServicesURI) + "/polarion/rest/v1";
	}
	
	public static String extractPolarionProjectIdFromServiceProviderUri(String polarionServerHost, String serviceProviderURI) throws IllegalArgumentException {
		// The regex is compiled on every call, and the host is joined to the pattern as it stands.
		final Pattern pattern = Pattern.compile(polarionServerHost + POLARION_OSLC_SERVICE_PROVIDER_REGEXP);
	    final Matcher matcher = pattern.matcher(serviceProviderURI);
	    if (matcher.matches()) {
	    	return matcher.group("prj");
	    } else {
	    	throw new IllegalArgumentException("Not a valid Polarion item URI");
	    }
	}
	
	public static String extractPolarionProjectIdFromItemUri(String polarionServerHost, String url) throws IllegalArgumentException {
		final Pattern pattern = Pattern.compile(polarionServerHost + POLARION_OSLC_ITEM_REGEXP);
	    final Matcher matcher = pattern.matcher(url);
	    if (matcher.matches()) {
	    	return matcher.group("prj");
	    } else {
	    	throw new IllegalArgumentException("Not a valid Polarion item URI");
	    }
	}
	
	public static String extractItemIdFromItemUri(String polarionServerHost, String url) throws IllegalArgumentException {
		final Pattern pattern = Pattern.compile(polarionServerHost + POLARION_OSLC_ITEM_REGEXP);
	    final Matcher matcher = pattern.matcher(url);
	    if (matcher.matches()) {
	    	return matcher.group("item");
	    } else {
	    	throw new IllegalArgumentException("Not a valid Polarion item URI");
	    }
	}
	
	public static boolean isServiceProviderURL(String polarionServerHost, String url) {
		// This is a full match, the same check the extract method makes. A work item URL would also
		// match, because prj can swallow "/workitems/...", so work item URLs are excluded.
		return url.matches(polarionServerHost + POLARION_OSLC_SERVICE_PROVIDER_REGEXP)
				&& !url.matches(polarionServerHost + POLARION_OSLC_ITEM_REGEXP);
	}
	
	/**
	 * For a project id without whitespace, extractPolarionProjectIdFromServiceProviderUri with the
	 * same host returns that id from the built URL.
	 */
	public static String createServiceProviderURL(String polarionServerHost, String polarionProjectId) {
		return String.format(POLARION_OSLC_SERVICE_PROVIDER_PATTERN, polarionServerHost, polarionProjectId);
	}

}
