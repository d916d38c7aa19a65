/*
 * Wraps an RDF resource describing one contribution to an OSLC configuration: the configuration it
 * contributes, an optional configuration it overrides, a contribution order held as a string
 * literal, and a dcterms modified time. Configuration.addContribution and getContributions create
 * instances through the Resource constructor, so those objects wrap nodes inside the owning
 * configuration's model.
 */
package fr.brarivan.perseus.server.oslc.rdf.oslc.config;

import fr.brarivan.perseus.server.oslc.rdf.AbstractRdfWrapper;

import java.io.InputStream;
import java.net.URI;

import org.apache.jena.datatypes.xsd.XSDDateTime;
import org.apache.jena.rdf.model.Resource;

/**
 * From
 * http://open-services.net/ns/config#Contribution
 * 
 * Specifies metadata associated with a {@link Contribution}(Contribution Information)
 *
 */
public class Contribution extends AbstractRdfWrapper {

	public Contribution(URI resourceURI) {
		super(resourceURI, OslcConfig.TypesURI.CONTRIBUTION);
	}

	public Contribution(URI resourceURI, InputStream input) {
		super(resourceURI, input);
	}

	/**
	 * The constructor used by Configuration.addContribution and getContributions to wrap a
	 * contribution node that already exists in a configuration's model.
	 */
	public Contribution(Resource resource) {
		super(resource);
	}
	
	/**
	 * Specifies the {@link Configuration} being contributed.
	 */
	public void setConfiguration(URI configurationURI) {
		setURIResourceProperty("http://open-services.net/ns/config#configuration", configurationURI);
	}

	public URI getConfiguration() {
		return getURIResourceProperty("http://open-services.net/ns/config#configuration").orElse(null);
	}
	
	/**
	 * The order is read as a string, so any numeric meaning is up to the caller; null is returned
	 * when no order is set.
	 */
	public String getContributionOrder() {
		return getStringProperty("http://open-services.net/ns/config#contributionOrder").orElse(null);
	}
	
	public void setContributionOrder(String order) {
		setStringProperty("http://open-services.net/ns/config#contributionOrder", order);
	}
	
	/**
	 * A modified literal whose value is not an XSDDateTime is filtered out, so it yields null
	 * rather than failing at the cast.
	 */
	public XSDDateTime getModified() {
		return getLiteralProperty("http://purl.org/dc/terms/modified")
				.filter(lit -> lit.getValue() instanceof XSDDateTime)
				.map(lit -> (XSDDateTime)lit.getValue())
				.orElse(null);
	}
	
	public void setModified(XSDDateTime dateTime) {
		ensureNsPrefixMapping("dcterms", "http://purl.org/dc/terms/");
		setLiteralProperty("http://purl.org/dc/terms/modified", dateTime);
	}
	
	public void setOverrides(URI configurationURI) {
		setURIResourceProperty("http://open-services.net/ns/config#overrides", configurationURI);
	}
	
	public URI getOverrides() {
		return getURIResourceProperty("http://open-services.net/ns/config#overrides").orElse(null);
	}
	
	public static String getTypeURI() {
		return "http://open-services.net/ns/config#Contribution";
	}
}
