/*
 * Wraps an OSLC configuration ChangeSet resource; it adds no properties of its own and inherits
 * every accessor from Configuration.
 */
package fr.brarivan.perseus.server.oslc.rdf.oslc.config;

import java.io.InputStream;
import java.net.URI;

import org.apache.jena.rdf.model.Resource;

/**
 * From
 * http://open-services.net/ns/config#ChangeSet
 * 
 * A change set is a special kind of {@link Configuration}.
 *
 */
public class ChangeSet extends Configuration {
	
	/**
	 * After the Configuration constructor passes the configuration type up, addRdfType is also
	 * called with the ChangeSet type.
	 */
	public ChangeSet(URI resourceURI) {
		super(resourceURI);
		addRdfType("http://open-services.net/ns/config#ChangeSet");
	}
	
	public ChangeSet(URI resourceURI, InputStream input) {
		super(resourceURI, input);
	}

	public ChangeSet(Resource resource) {
		super(resource);
	}

	public static String getTypeURI() {
		return "http://open-services.net/ns/config#ChangeSet";
	}
}
