/*
 * Holds the Jazz process namespace, its jfs_proc prefix and five capability property IRIs built
 * from it, as Strings in Props and as java.net.URI values in PropsURI.
 */
package fr.brarivan.perseus.server.oslc.rdf;

import java.net.URI;

public final class JfsProc {
	public static final String PREFIX = "jfs_proc";
	public static final String NS = "http://jazz.net/xmlns/prod/jazz/process/1.0/";

	/**
	 * String IRIs through which JfsProcDecorator reads and writes the capability flags.
	 */
	public final class Props {
		public static final String GLOBAL_CONFIGURATION_AWARE = NS + "globalConfigurationAware";
		public static final String SUPPORT_CONTRIBUTIONS_TO_LINK_INDEX_PROVIDER = NS
				+ "supportContributionsToLinkIndexProvider";
		public static final String SUPPORT_LINK_DISCOVERY_VIA_LINK_INDEX_PROVIDER = NS
				+ "supportLinkDiscoveryViaLinkIndexProvider";
		public static final String SUPPORT_LINK_DISCOVERY_VIA_OSLC_QUERIES = NS + "supportLinkDiscoveryViaOSLCQueries";
		public static final String SUPPORT_OSLC_SIMPLE_QUERY = NS + "supportOSLCSimpleQuery";

		private Props() {
		}
	}

	/**
	 * Same five IRIs as Props; each entry repeats the local name instead of reusing the Props
	 * string, so both must change together.
	 */
	public final class PropsURI {
		public static final URI GLOBAL_CONFIGURATION_AWARE = URI.create(NS + "globalConfigurationAware");
		public static final URI SUPPORT_CONTRIBUTIONS_TO_LINK_INDEX_PROVIDER = URI
				.create(NS + "supportContributionsToLinkIndexProvider");
		public static final URI SUPPORT_LINK_DISCOVERY_VIA_LINK_INDEX_PROVIDER = URI
				.create(NS + "supportLinkDiscoveryViaLinkIndexProvider");
		public static final URI SUPPORT_LINK_DISCOVERY_VIA_OSLC_QUERIES = URI
				.create(NS + "supportLinkDiscoveryViaOSLCQueries");
		public static final URI SUPPORT_OSLC_SIMPLE_QUERY = URI.create(NS + "supportOSLCSimpleQuery");

		private PropsURI() {
		}
	}
}
