package fr.brarivan.perseus.server.oslc.rdf.oslc.config;

import java.io.InputStream;
import java.net.URI;
import java.util.List;

import org.apache.jena.datatypes.xsd.XSDDateTime;
import org.apache.jena.rdf.model.Resource;

/**
 * From
 * http://open-services.net/ns/config#Baseline
 * 
 * A baseline is a special kind of {@link Configuration}.
 *
 */
public class Baseline extends Configuration {

	/**
	 * Only this constructor adds the Baseline type; the stream and Resource constructors keep
	 * whatever types the parsed data already carries.
	 */
	public Baseline(URI resourceURI) {
		super(resourceURI);
		// Added on top of the Configuration type set by the superclass, so a new baseline is typed
		// as both.
		addRdfType("http://open-services.net/ns/config#Baseline");
	}

	public Baseline(URI resourceURI, InputStream input) {
		super(resourceURI, input);
	}

	public Baseline(Resource resource) {
		super(resource);
	}
	
	public URI getBaselineOfStream() {
		return getURIResourceProperty("http://open-services.net/ns/config#baselineOfStream").orElse(null);
	}
	
	public void setBaselineOfStream(URI streamURI) {
		setURIResourceProperty("http://open-services.net/ns/config#baselineOfStream", streamURI);
	}
	
	/**
	 * @return
	 * 	the time at which the configuration resource was committed into the configuration
	 * 	management server.
	 */
	public XSDDateTime getCommitted() {
		// A committed value whose datatype is not xsd:dateTime is treated as absent and yields
		// null rather than a cast failure.
		return getLiteralProperty("http://open-services.net/ns/config#committed")
				.filter(lit -> lit.getValue() instanceof XSDDateTime)
				.map(lit -> (XSDDateTime)lit.getValue())
				.orElse(null);
	}
	
	public void setCommitted(XSDDateTime value) {
		setLiteralProperty("http://open-services.net/ns/config#committed", value);
	}
	
	/**
	 * @return
	 * 	the description of the baseline, or null if none is set.
	 */
	public String getDescription() {
		return getStringProperty("http://purl.org/dc/terms/description").orElse(null);
	}
	
	public void setDescription(String desc) {
		setStringProperty("http://purl.org/dc/terms/description", desc);
	}
	
	/**
	 * @return
	 * 	the streams resource of the baseline, or null if none is set.
	 */
	public URI getStreams() {
		return getURIResourceProperty("http://open-services.net/ns/config#streams").orElse(null);
	}
	
	public void setStreams(URI streamsURI) {
		setURIResourceProperty("http://open-services.net/ns/config#streams", streamsURI);
	}
	
	public void addSubject(String subject) {
		addLiteralProperty("http://purl.org/dc/terms/subject", subject);
	}
	
	public List<String> getSubjects() {
		// Returns a view over the subject values, not a detached list.
		return getStringPropertyListView("http://purl.org/dc/terms/subject");
	}
	
	public String getTitle() {
		return getStringProperty("http://purl.org/dc/terms/title").orElse(null);
	}
	
	public void setTitle(String title) {
		// Only the title setter binds the dcterms prefix; description and subjects are written
		// without ensuring it.
		ensureNsPrefixMapping("dcterms", "http://purl.org/dc/terms/");
		setStringProperty("http://purl.org/dc/terms/title", title);
	}
	
	public static String getTypeURI() {
		return "http://open-services.net/ns/config#Baseline";
	}
}
