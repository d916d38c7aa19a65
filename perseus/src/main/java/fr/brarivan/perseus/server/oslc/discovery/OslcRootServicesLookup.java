/*
 * Wraps a parsed root services document and answers discovery questions from its RDF. It can give
 * the OAuth endpoint URLs, any URI-valued property, whether a URL falls under a declared OAuth
 * domain, and the catalogs the document advertises. Instances come only from build, which parses
 * the stream into a Jena model and keeps the base URL as the subject every query starts from. The
 * createResource and createProperty calls made later return handles without adding statements, so
 * the model keeps only what was parsed.
 */
package fr.brarivan.perseus.server.oslc.discovery;

import fr.brarivan.perseus.server.oauth.api.IOAuthServiceProviderLookup;
import fr.brarivan.perseus.server.oslc.api.IOslcRootServices;
import fr.brarivan.perseus.server.oslc.rdf.oslc.cm.OslcCM;
import fr.brarivan.perseus.server.oslc.rdf.oslc.config.OslcConfig;
import fr.brarivan.perseus.server.oslc.rdf.oslc.core.OslcCore;
import fr.brarivan.perseus.server.oslc.rdf.oslc.core.ServiceProviderCatalog;
import fr.brarivan.perseus.server.oslc.rdf.oslc.qm.OslcQM;
import fr.brarivan.perseus.server.oslc.rdf.oslc.rm.OslcRM;
import fr.brarivan.perseus.server.oslc.util.RdfModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import net.oauth.OAuthServiceProvider;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.Statement;
import org.apache.jena.rdf.model.StmtIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds lookup information built from the OSLC root services resource content.
 * 
 */
public final class OslcRootServicesLookup implements IOAuthServiceProviderLookup, IOslcRootServices {

	private static final Logger LOG = LoggerFactory.getLogger(OslcRootServicesLookup.class);

	private final Model rdfModel;

	private final String about;

	private OslcRootServicesLookup(Model rdfModel, String url) {
		this.rdfModel = Objects.requireNonNull(rdfModel);
		this.about = Objects.requireNonNull(url);
	}

	@Override
	public String getAbout() {
		return about;
	}

	@Override
	public IOAuthServiceProviderLookup getOAuthServiceProviderLookup() {
		return this;
	}

	@Override
	public OAuthServiceProvider getOAuthServiceProvider() {
		final Resource resource = rdfModel.getResource(about);

		final Property propJfsAccessToken = rdfModel.getProperty("http://jazz.net/xmlns/prod/jazz/jfs/1.0/",
				"oauthAccessTokenUrl");
		final Property propJfsUserAuth = rdfModel.getProperty("http://jazz.net/xmlns/prod/jazz/jfs/1.0/",
				"oauthUserAuthorizationUrl");
		final Property propJfsRequestToken = rdfModel.getProperty("http://jazz.net/xmlns/prod/jazz/jfs/1.0/",
				"oauthRequestTokenUrl");
		final String requestTokenURL = resource.getProperty(propJfsRequestToken).getResource().getURI();
		final String userAuthURL = resource.getProperty(propJfsUserAuth).getResource().getURI();
		final String accessTokenURL = resource.getProperty(propJfsAccessToken).getResource().getURI();

		// A URL is null when its object is a blank node. The provider is built only when all three
		// are URIs, and null is returned otherwise.
		OAuthServiceProvider result = null;
		if (requestTokenURL != null && userAuthURL != null && accessTokenURL != null) {
			result = new OAuthServiceProvider(requestTokenURL, userAuthURL, accessTokenURL);
		}

		return result;
	}

	@Override
	public Optional<String> getResourceProperty(String ns, String localName) {
		final Resource resource = rdfModel.createResource(about);

		// Only a URI-valued object counts; a literal, a blank node or a missing property all yield
		// an empty Optional.
		final Property oauthDomainProp = rdfModel.createProperty(ns, localName);
		return Optional.ofNullable(resource.getProperty(oauthDomainProp))
				.filter(stmt -> stmt.getObject().isURIResource()).map(stmt -> stmt.getResource().getURI());
	}

	public boolean oauthDomainContains(URL resourceURL) {
		try {
			final Resource resource = rdfModel.createResource(about);
			final Property oauthDomainProp = rdfModel.createProperty("http://jazz.net/xmlns/prod/jazz/jfs/1.0/",
					"oauthDomain");
			// If jfs:oauthDomain is missing, getProperty returns null and this call throws. The
			// outer catch turns that into a warning and a false result.
			final String domainsStr = resource.getProperty(oauthDomainProp).getString();
			return Stream.of(domainsStr.split(",")).anyMatch(domain -> {
				try {
					final URL domainURL = new URL(domain);
					return isPrefix(domainURL, resourceURL);
				} catch (Exception e) {
					return false;
				}
			});
		} catch (Exception e) {
			LOG.warn(String.format("Unable to find jfs:oauthDomain in %s", about), e);
			return false; // safe fail
		}
	}

	private boolean isPrefix(URL root, URL resourceURL) {
		try {
			URI res = resourceURL.toURI();
			return !(root.toURI().relativize(res).equals(res));
		} catch (Exception e) { // safe fail
			return false;
		}
	}

	/**
	 * With no language given, Jena reads the stream as RDF/XML. baseUrl resolves relative URIs in
	 * it and also becomes the subject that every lookup queries. The model is written back out
	 * only to feed the debug log.
	 */
	public static OslcRootServicesLookup build(InputStream is, String baseUrl) {
		final Model rdfModel = ModelFactory.createDefaultModel();
		rdfModel.read(is, baseUrl);
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
			rdfModel.write(baos, "RDF/XML", null);
			if (LOG.isDebugEnabled()) {
				LOG.debug("root services built from Input Stream:\n" + baos.toString());
			}
		} catch (IOException e) { // ignore, the model could not be
									// serialized
		}

		return new OslcRootServicesLookup(rdfModel, baseUrl);
	}

	@Override
	public Collection<ServiceProviderCatalogDescriptor> getCatalogDescriptors() {
		// take care of order
		Map<URI, ServiceProviderCatalogDescriptor> result = new LinkedHashMap<>();

		Resource resource = rdfModel.getResource(about);

		Property propJdOslcCatalogs = rdfModel.getProperty("http://jazz.net/xmlns/prod/jazz/discovery/1.0/",
				"oslcCatalogs");
		// Catalogs listed under jd:oslcCatalogs go in first, together with their oslc:domain
		// values. Keying by catalog URI means a catalog listed twice keeps a single entry.
		StmtIterator it = resource.listProperties(propJdOslcCatalogs);
		while (it.hasNext()) {
			Statement next = it.next();

			// Jena's getResource throws when the object is a literal, so each listed catalog must
			// be a resource.
			Resource catalogRes = next.getResource();

			ServiceProviderCatalogDescriptor.Builder builder = ServiceProviderCatalogDescriptor
					.builder(URI.create(catalogRes.getURI()))
					.withType(OslcCore.PropsURI.SERVICE_PROVIDER_CATALOG);
			Property propOslcDomain = rdfModel.createProperty("http://open-services.net/ns/core#domain");
			StmtIterator domainIt = catalogRes.listProperties(propOslcDomain);
			while (domainIt.hasNext()) {
				Statement s = domainIt.next();
				builder.withDomain(URI.create(s.getResource().getURI()));
			}

			ServiceProviderCatalogDescriptor spcd = builder.build();
			result.put(spcd.getAbout(), spcd);
		}

		// RM Catalogs
		extractServiceProviders(resource, result, "http://open-services.net/xmlns/rm/1.0/", "rmServiceProviders",
				OslcRM.NS_URI);

		// CM Catalogs
		extractServiceProviders(resource, result, "http://open-services.net/xmlns/cm/1.0/", "cmServiceProviders",
				OslcCM.NS_URI);

		// QM Catalogs
		extractServiceProviders(resource, result, "http://open-services.net/xmlns/qm/1.0/", "qmServiceProviders",
				OslcQM.NS_URI);

		// Config Catalogs
		extractServiceProviders(resource, result, "http://open-services.net/ns/config#", "cmServiceProviders",
				OslcConfig.NS_URI);

		// New Root Services Catalogs
		RdfModel rdf = new RdfModel(about, rdfModel);
		// The root resource is also read as a catalog, and each sub-catalog it declares is stored
		// with put. That replaces any earlier entry for the same URI but keeps that entry's first
		// position, because LinkedHashMap order follows first insertion. Only these entries carry
		// service providers.
		ServiceProviderCatalog cat = new ServiceProviderCatalog(rdf.getResource());
		for (ServiceProviderCatalog subCatalog : cat.getServiceProviderCatalogs()) {
			ServiceProviderCatalogDescriptor desc = new ServiceProviderCatalogDescriptor(subCatalog.getAbout(),
					URI.create(ServiceProviderCatalog.getTypeURI()),
					subCatalog.getDomains().stream().map(URI::create).toList(),
					subCatalog.getServiceProviders());
			result.put(subCatalog.getAbout(), desc);
		}

		return result.values();
	}

	/**
	 * Each catalog found gets just the one fixed domain passed in, whatever else the document says
	 * about it. An entry already in the map wins over this one.
	 */
	private void extractServiceProviders(Resource resource, Map<URI, ServiceProviderCatalogDescriptor> result,
			String ns, String propName, URI targetDomain) {
		Property rmCatalogs = rdfModel.getProperty(ns, propName);
		StmtIterator it = resource.listProperties(rmCatalogs);
		while (it.hasNext()) {
			Statement next = it.next();
			Resource catalogRes = next.getResource();
			URI uri = URI.create(catalogRes.getURI());
			// duplicates are ignored
			if (!result.containsKey(uri)) {
				ServiceProviderCatalogDescriptor spcd = ServiceProviderCatalogDescriptor.builder(uri)
						.withType(OslcCore.PropsURI.SERVICE_PROVIDER_CATALOG).withDomain(targetDomain).build();
				result.put(spcd.getAbout(), spcd);
			}
		}
	}
}
