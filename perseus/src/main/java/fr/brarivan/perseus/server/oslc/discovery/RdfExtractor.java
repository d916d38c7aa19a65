/*
 * Turns a Jena model fetched for a URL into OSLC objects, checking the rdf:type of the resource
 * named by that URL before wrapping it. Each getter looks up the resource and reads its type
 * through typeURI. It then builds the matching object or throws LookupException with a localized
 * message naming the URL. Only the catalog lookup tolerates a document that never mentions the
 * URL; it returns a catalog descriptor with no domains or providers instead.
 */
package fr.brarivan.perseus.server.oslc.discovery;

import fr.brarivan.perseus.server.oslc.api.LookupException;
import fr.brarivan.perseus.server.oslc.rdf.oslc.core.Compact;
import fr.brarivan.perseus.server.oslc.rdf.oslc.core.ServiceProvider;
import fr.brarivan.perseus.server.oslc.rdf.oslc.core.ServiceProviderCatalog;

import java.net.URI;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Component;

@Component
public class RdfExtractor {

	public static final String DC_TERMS_TITLE = "http://purl.org/dc/terms/title";
	public static final String RDFS_TYPE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#type";

	@Autowired
	@Qualifier("oslcMessageSourceAccessor")
	private MessageSourceAccessor oslcMessageSourceAccessor;

	public ServiceProviderCatalogDescriptor getServiceProviderCatalogDescriptor(Model rdfModel, String url)
			throws LookupException {
		final ServiceProviderCatalogDescriptor result;

		// createResource only builds a handle, so containsResource decides whether the document
		// mentions the URL at all.
		final Resource resource = rdfModel.createResource(url);
		if (!rdfModel.containsResource(resource)) { // bad RDF result, assuming an empty catalog definition was expected
			final ServiceProviderCatalogDescriptor.Builder builder = ServiceProviderCatalogDescriptor
					.builder(URI.create(url))
					.withType(URI.create("http://open-services.net/ns/core#ServiceProviderCatalog"));

			result = builder.build();
			return result;
		}
		// A resource with no rdf:type makes getPropertyResourceValue return null; the type URI is
		// then null and the lookup fails with a LookupException.
		final String typeURI = typeURI(rdfModel, resource);
		if ("http://open-services.net/ns/core#ServiceProviderCatalog".equals(typeURI)) {
			final ServiceProviderCatalog spc = new ServiceProviderCatalog(resource);
			final ServiceProviderCatalogDescriptor.Builder builder = ServiceProviderCatalogDescriptor
					.builder(spc.getAbout())
					.withType(URI.create("http://open-services.net/ns/core#ServiceProviderCatalog"));

			// Domain strings go through URI.create, so a malformed one throws
			// IllegalArgumentException out of the lookup.
			for (String domain : spc.getDomains()) {
				builder.withDomain(URI.create(domain));
			}

			for (ServiceProvider sp : spc.getServiceProviders()) {
				builder.withServiceProvider(sp);
			}

			result = builder.build();
		} else {
			throw new LookupException(
					oslcMessageSourceAccessor.getMessage("friend.catalog.unsupported", new Object[] { url }));
		}

		return result;
	}

	public ServiceProvider getServiceProvider(Model rdfModel, String url)
			throws IllegalArgumentException, LookupException {
		final ServiceProvider result;

		// There is no presence check here. A URL absent from the model has no rdf:type, so it ends
		// in the LookupException branch.
		final Resource resource = rdfModel.getResource(url);
		final String typeURI = typeURI(rdfModel, resource);
		if ("http://open-services.net/ns/core#ServiceProvider".equals(typeURI)) {
			result = new ServiceProvider(resource);
		} else {
			throw new LookupException(
					oslcMessageSourceAccessor.getMessage("friend.serviceprovider.unsupported", new Object[] { url }));
		}

		return result;
	}

	public Compact getCompact(Model rdfModel, String url)
			throws IllegalArgumentException, LookupException {
		final Compact result;

		final Resource resource = rdfModel.getResource(url);
		final String typeURI = typeURI(rdfModel, resource);
		if ("http://open-services.net/ns/core#Compact".equals(typeURI)) {
			result = new Compact(resource);
		} else {
			throw new LookupException(
					oslcMessageSourceAccessor.getMessage("compact.unsupported", new Object[] { url }));
		}

		return result;
	}

	/**
	 * The URI of the resource's rdf:type, or null when it declares none.
	 */
	private static String typeURI(Model rdfModel, Resource resource) {
		// When several rdf:type values exist, getPropertyResourceValue returns one of them, and
		// only that one is compared by the callers. A blank-node type also yields null here.
		final Resource typeResource = resource.getPropertyResourceValue(rdfModel.createProperty(RdfExtractor.RDFS_TYPE));
		return typeResource == null ? null : typeResource.getURI();
	}

}
