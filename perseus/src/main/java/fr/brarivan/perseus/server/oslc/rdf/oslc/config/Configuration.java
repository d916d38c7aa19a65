package fr.brarivan.perseus.server.oslc.rdf.oslc.config;

import fr.brarivan.perseus.server.oslc.rdf.AbstractRdfWrapper;

import java.io.InputStream;
import java.net.URI;
import java.util.List;

import org.apache.jena.datatypes.xsd.XSDDateTime;
import org.apache.jena.rdf.model.Resource;

/**
 * From
 * http://open-services.net/ns/config#Configuration
 * 
 * Specifies a configuration abstraction for an OSLC resource.
 * Archived indicates whether a Configuration is archived, with a default value of false.
 *
 */
public class Configuration extends AbstractRdfWrapper {

	/**
	 * Only this constructor assigns the Configuration type; the stream and Resource forms rely on
	 * the input data.
	 */
	public Configuration(URI resourceURI) {
		super(resourceURI, OslcConfig.TypesURI.CONFIGURATION);
	}

	
	public Configuration(URI resourceURI, InputStream input) {
		super(resourceURI, input);
	}
	
	public Configuration(Resource resource) {
		super(resource);
	}


	public boolean getArchived() {
		// An absent archived value reads as false, matching the documented default.
		return getLiteralProperty("http://open-services.net/ns/core#archived").map(this::safeBoolean).orElse(Boolean.FALSE);
	}
	
	public void setArchived(boolean value) {
		ensureNsPrefixMapping("oslc", "http://open-services.net/ns/core#");
		setLiteralProperty("http://open-services.net/ns/core#archived", value);
	}
	
	/**
	 * @return
	 * 	the component with which a configuration is associated.
	 */
	public URI getComponent() {
		return getURIResourceProperty("http://open-services.net/ns/config#component").orElse(null);
	}
	
	/**
	 * The component link is written without binding a namespace prefix.
	 */
	public void setComponent(URI streamsURI) {
		setURIResourceProperty("http://open-services.net/ns/config#component", streamsURI);
	}
	
	/**
	 * @return
	 * 	the date the resource was created
	 */
	public XSDDateTime getCreated() {
		// A created value of any other datatype reads as null.
		return getLiteralProperty("http://purl.org/dc/terms/created")
				.filter(lit -> lit.getValue() instanceof XSDDateTime)
				.map(lit -> (XSDDateTime)lit.getValue())
				.orElse(null);
	}
	
	public void setCreated(XSDDateTime dateTime) {
		ensureNsPrefixMapping("dcterms", "http://purl.org/dc/terms/");
		setLiteralProperty("http://purl.org/dc/terms/created", dateTime);
	}
	
	/**
	 * @return
	 * 	the identifier of the resource
	 */
	public String getIdentifier() {
		return getStringProperty("http://purl.org/dc/terms/identifier").orElse(null);
	}
	
	public void setIdentifier(String title) {
		ensureNsPrefixMapping("dcterms", "http://purl.org/dc/terms/");
		setStringProperty("http://purl.org/dc/terms/identifier", title);
	}
	
	/**
	 * @return
	 * 	the resource shape of the resource
	 */
	public URI getInstanceShape() {
		return getURIResourceProperty("http://open-services.net/ns/core#instanceShape").orElse(null);
	}
	
	public void setInstanceShape(URI rsURI) {
		ensureNsPrefixMapping("oslc", "http://open-services.net/ns/core#");
		setURIResourceProperty("http://open-services.net/ns/core#instanceShape", rsURI);
	}
	
	/**
	 * @return
	 * 	the date the resource was last modified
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
	
	public void addServiceProvider(URI uri) {
		addURIResourceProperty("http://open-services.net/ns/core#serviceProvider", uri);
	}
	
	public List<URI> getServiceProviders() {
		return getURIResourcePropertiesView("http://open-services.net/ns/core#serviceProvider");
	}
	
	public String getShortId() {
		return getStringProperty("http://open-services.net/ns/core#shortId").orElse(null);
	}
	
	public void setShortId(String title) {
		ensureNsPrefixMapping("oslc", "http://open-services.net/ns/core#");
		setStringProperty("http://open-services.net/ns/core#shortId", title);
	}
	
	public String getShortTitle() {
		return getStringProperty("http://open-services.net/ns/core#shortTitle").orElse(null);
	}
	
	public void setShortTitle(String title) {
		ensureNsPrefixMapping("oslc", "http://open-services.net/ns/core#");
		setStringProperty("http://open-services.net/ns/core#shortTitle", title);
	}
	
	public void addWasDerivedFrom(URI uri) {
		// The property is the provenance vocabulary term, a full IRI like the other properties.
		addURIResourceProperty("http://www.w3.org/ns/prov#wasDerivedFrom", uri);
	}
	
	public List<URI> getWasDerivedFrom() {
		// Reads the same property IRI that addWasDerivedFrom writes, so the two must change
		// together.
		return getURIResourcePropertiesView("http://www.w3.org/ns/prov#wasDerivedFrom");
	}
	
	/*
	 * contribution (config:Contribution) The contribution identifies the Contributions that provide this Configuration.
	 */
	public Contribution addContribution(String uri) {
		// The contribution becomes a resource in this same model, typed config:Contribution, so it
		// is serialized together with the configuration.
		Resource contribRes = rdfModel.createResource(uri, rdfModel.createResource("http://open-services.net/ns/config#Contribution"));
		// Links the configuration to the new contribution; calling again with the same uri adds no
		// second link, as RDF statements form a set.
		resource.addProperty(rdfModel.createProperty("http://open-services.net/ns/config#contribution"), contribRes);
		// The returned wrapper shares this model, so its setters edit this configuration's graph.
		return new Contribution(contribRes);
	}
	
	public List<Contribution> getContributions() {
		// Each contribution gets a fresh wrapper, and toList makes an unmodifiable snapshot,
		// unlike the views the other list getters return.
		return getResourcesView("http://open-services.net/ns/config#contribution").stream()
				.map(res -> new Contribution(res)).toList();
	}
	
	public void addPreviousBaseline(URI baselineURI) {
		addURIResourceProperty("http://open-services.net/ns/config#previousBaseline", baselineURI);
	}
	
	public List<URI> getPreviousBaselines() {
		return getURIResourcePropertiesView("http://open-services.net/ns/config#previousBaseline");
	}
	
	/*
	 * The selections property identifies the resources included in the Configuration.
	 */
	public void addSelections(URI selectionsURI) {
		// Appends a selections link; existing ones are kept.
		addURIResourceProperty("http://open-services.net/ns/config#selections", selectionsURI);
	}
	
	public List<URI> getSelections() {
		return getURIResourcePropertiesView("http://open-services.net/ns/config#selections");
	}
	
	public static String getTypeURI() {
		return "http://open-services.net/ns/config#Configuration";
	}
}
