/*
 * Reads and writes the Jazz process capability flags on an existing resource, writing straight
 * into the model that owns it. Each getter takes one literal and converts it through the
 * null-on-failure helpers, so null means absent or unreadable; each setter replaces one existing
 * value or adds one.
 */
package fr.brarivan.perseus.server.oslc.rdf;

import org.apache.jena.rdf.model.Resource;

public class JfsProcDecorator extends AbstractRdfWrapper {

	public JfsProcDecorator(Resource resource) {
		super(resource);
	}

	public String getJfsProcGlobalConfigurationAware() {
		return getLiteralProperty(JfsProc.Props.GLOBAL_CONFIGURATION_AWARE).map(this::safeString).orElse(null);
	}

	/**
	 * Registers the jfs_proc prefix before writing so serialised output can abbreviate the
	 * namespace; the value is stored as a typed string literal.
	 */
	public void setGlobalConfigurationAware(String value) {
		ensureNsPrefixMapping(JfsProc.PREFIX, JfsProc.NS);
		setLiteralProperty(JfsProc.Props.GLOBAL_CONFIGURATION_AWARE, value);
	}

	/**
	 * Three states: true, false, or null when the flag is missing or not readable as a boolean.
	 */
	public Boolean getSupportContributionsToLinkIndexProvider() {
		return getLiteralProperty(JfsProc.Props.SUPPORT_CONTRIBUTIONS_TO_LINK_INDEX_PROVIDER).map(this::safeBoolean)
				.orElse(null);
	}

	/**
	 * The primitive is boxed and stored as an xsd:boolean literal.
	 */
	public void setSupportContributionsToLinkIndexProvider(boolean value) {
		setLiteralProperty(JfsProc.Props.SUPPORT_CONTRIBUTIONS_TO_LINK_INDEX_PROVIDER, value);
	}

	public Boolean getSupportLinkDiscoveryViaLinkIndexProvider() {
		return getLiteralProperty(JfsProc.Props.SUPPORT_LINK_DISCOVERY_VIA_LINK_INDEX_PROVIDER)
				.map(this::safeBoolean).orElse(null);
	}

	public void setSupportLinkDiscoveryViaLinkIndexProvider(boolean value) {
		setLiteralProperty(JfsProc.Props.SUPPORT_LINK_DISCOVERY_VIA_LINK_INDEX_PROVIDER, value);
	}

	public Boolean getSupportLinkDiscoveryViaOslcQueries() {
		return getLiteralProperty(JfsProc.Props.SUPPORT_LINK_DISCOVERY_VIA_OSLC_QUERIES).map(this::safeBoolean)
				.orElse(null);
	}

	public void setSupportLinkDiscoveryViaOslcQueries(boolean value) {
		setLiteralProperty(JfsProc.Props.SUPPORT_LINK_DISCOVERY_VIA_OSLC_QUERIES, value);
	}

	public Boolean getSupportOslcSimpleQuery() {
		return getLiteralProperty(JfsProc.Props.SUPPORT_OSLC_SIMPLE_QUERY).map(this::safeBoolean).orElse(null);
	}

	public void setSupportOslcSimpleQuery(boolean value) {
		setLiteralProperty(JfsProc.Props.SUPPORT_OSLC_SIMPLE_QUERY, value);
	}

}
