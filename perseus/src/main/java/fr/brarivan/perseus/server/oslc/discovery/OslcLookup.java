/*
 * Fetches an OSLC resource through an RDF REST client and turns it into either a catalog
 * descriptor or a service provider. Both public lookups follow the same path. They log the request
 * under the current user's name and load the document with fixed RDF/XML and OSLC 2.0 headers.
 * Then they branch on the kind of result: a model goes to RdfExtractor, an authentication
 * challenge becomes AuthenticationRequired tagged with the client's friend, and an error or
 * unknown result becomes LookupException. Calls are independent, and the only shared state is the
 * injected extractor.
 */
package fr.brarivan.perseus.server.oslc.discovery;

import fr.brarivan.perseus.server.common.auth.AuthenticationRequired;
import fr.brarivan.perseus.server.common.auth.FriendDescriptor;
import fr.brarivan.perseus.server.oslc.api.IOslcLookup;
import fr.brarivan.perseus.server.oslc.api.IRdfRestClient;
import fr.brarivan.perseus.server.oslc.api.IRdfRestClient.AuthenticationRequiredResult;
import fr.brarivan.perseus.server.oslc.api.IRdfRestClient.IRdfResult;
import fr.brarivan.perseus.server.oslc.api.IRdfRestClient.RdfErrorResult;
import fr.brarivan.perseus.server.oslc.api.IRdfRestClient.RdfModelResult;
import fr.brarivan.perseus.server.oslc.api.LookupException;
import fr.brarivan.perseus.server.oslc.rdf.oslc.core.ServiceProvider;

import java.util.Map;
import java.util.Optional;

import org.apache.jena.rdf.model.Model;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component
public class OslcLookup implements IOslcLookup {

	private static final Logger LOG = LoggerFactory.getLogger(OslcRootServicesLookup.class.getName());

	@Autowired
	private RdfExtractor rdfExtractor;

	/**
	 * Spring Security rejects unauthenticated callers before the body runs, so the log lines can
	 * read the authentication name from the security context. The check applies only when the
	 * method is invoked through the Spring proxy.
	 */
	@Override
	@PreAuthorize("isAuthenticated()")
	public ServiceProviderCatalogDescriptor lookupCatalog(IRdfRestClient rdfRestClient, String url)
			throws LookupException, AuthenticationRequired {
		final ServiceProviderCatalogDescriptor result;

		if (LOG.isInfoEnabled()) {
			LOG.info(String.format("%s - Lookup Catalog '%s' Requested",
					SecurityContextHolder.getContext().getAuthentication().getName(), url));
		}
		final IRdfResult rdfResult = this.loadRdfModel(rdfRestClient, url);

		if (rdfResult instanceof RdfModelResult) {
			final RdfModelResult modelResult = (RdfModelResult) rdfResult;
			final Model model = modelResult.model();
			result = this.rdfExtractor.getServiceProviderCatalogDescriptor(model, url);
			if (LOG.isInfoEnabled()) {
				LOG.info(String.format("%s - Lookup Catalog '%s' Successful",
						SecurityContextHolder.getContext().getAuthentication().getName(), url));
			}
		} else if (rdfResult instanceof AuthenticationRequiredResult) {
			// The friend's key and name travel with the challenge, so the caller learns which
			// remote server issued it.
			final AuthenticationRequiredResult authRequired = (AuthenticationRequiredResult) rdfResult;
			final FriendDescriptor friendDescriptor = new FriendDescriptor(rdfRestClient.getFriend().getKey(),
					rdfRestClient.getFriend().getName());
			throw new AuthenticationRequired(authRequired.challenge(), friendDescriptor);
		} else if (rdfResult instanceof RdfErrorResult) {
			final RdfErrorResult errorResult = (RdfErrorResult) rdfResult;
			throw new LookupException(errorResult.message());
		} else {
			throw new LookupException(String.format("Unrecognized RDF Result type for service catalog '%s': %s", url,
					Optional.ofNullable(rdfResult).map(r -> r.getClass().getSimpleName()).orElse(null)));
		}
		return result;
	}

	private IRdfResult loadRdfModel(IRdfRestClient rdfRestClient, String url) {
		// Every lookup asks for RDF/XML and declares OSLC Core version 2.0. Map.of builds an
		// immutable header map, so the client cannot alter these headers through it.
		return rdfRestClient.get(url, Map.of("Accept", "application/rdf+xml", "OSLC-Core-Version", "2.0"));
	}

	@Override
	@PreAuthorize("isAuthenticated()")
	public ServiceProvider lookupServiceProvider(IRdfRestClient rdfRestClient, String url)
			throws LookupException, AuthenticationRequired {
		final ServiceProvider result;

		if (LOG.isInfoEnabled()) {
			LOG.info(String.format("%s - Lookup Service Provider '%s' Requested",
					SecurityContextHolder.getContext().getAuthentication().getName(), url));
		}
		// Same flow as lookupCatalog; only the extractor call and the log and error wording
		// differ.
		final IRdfResult rdfResult = this.loadRdfModel(rdfRestClient, url);

		if (rdfResult instanceof RdfModelResult) {
			final RdfModelResult modelResult = (RdfModelResult) rdfResult;
			final Model model = modelResult.model();
			result = this.rdfExtractor.getServiceProvider(model, url);
			if (LOG.isInfoEnabled()) {
				LOG.info(String.format("%s - Lookup Service Provider '%s' Successful",
						SecurityContextHolder.getContext().getAuthentication().getName(), url));
			}
		} else if (rdfResult instanceof AuthenticationRequiredResult) {
			final AuthenticationRequiredResult authRequired = (AuthenticationRequiredResult) rdfResult;
			final FriendDescriptor friendDescriptor = new FriendDescriptor(rdfRestClient.getFriend().getKey(),
					rdfRestClient.getFriend().getName());
			throw new AuthenticationRequired(authRequired.challenge(), friendDescriptor);
		} else if (rdfResult instanceof RdfErrorResult) {
			final RdfErrorResult errorResult = (RdfErrorResult) rdfResult;
			throw new LookupException(errorResult.message());
		} else {
			throw new LookupException(String.format("Unrecognized RDF Result type for service provider '%s': %s", url,
					Optional.ofNullable(rdfResult).map(r -> r.getClass().getSimpleName()).orElse(null)));
		}
		return result;
	}
}
