/*
 * Serves the configuration-management OSLC discovery documents to authenticated callers: the
 * catalog at /oslc/config/catalog, and one service provider per id. Both handlers log the caller's
 * name and ask ConfigServiceProviderCatalogService for the document. A null result becomes 404. A
 * found document is returned with the Oslc-Core-Version 2.0 header and written in whichever of
 * RDF/XML, XML or Turtle the request negotiated.
 */
package fr.brarivan.perseus.server.oslc.controllers;

import fr.brarivan.perseus.server.common.services.api.IProjectAccessLevelService;
import fr.brarivan.perseus.server.oslc.rdf.oslc.core.ServiceProvider;
import fr.brarivan.perseus.server.oslc.rdf.oslc.core.ServiceProviderCatalog;
import fr.brarivan.perseus.server.oslc.services.ConfigServiceProviderCatalogService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ConfigServiceProviderCatalogController {
	private static final Logger LOG = LoggerFactory.getLogger(ConfigServiceProviderCatalogController.class);

	@Autowired
	private ConfigServiceProviderCatalogService spc;
	@Autowired
	private IProjectAccessLevelService projectAccessLevelService;

	@PreAuthorize("isAuthenticated()")
	@GetMapping(path = "/oslc/config/catalog", produces = {
			"application/rdf+xml",
			MediaType.APPLICATION_XML_VALUE,
			"text/turtle"
	})
	public ResponseEntity<ServiceProviderCatalog> getServiceProviderCatalog() {
		// The guard skips formatting the message and reading the security context when info
		// logging is off.
		if (LOG.isInfoEnabled()) {
			LOG.info(String.format("%s - GET configuration service provider catalog", SecurityContextHolder.getContext().getAuthentication().getName()));
		}
		ServiceProviderCatalog catalog = spc.getServiceProviderCatalog();
		// A null catalog from the service gives a 404 with an empty body instead of an empty
		// catalog.
		if (catalog != null) {
			return ResponseEntity.ok().header("Oslc-Core-Version", "2.0")
					.body(catalog);
		}
		return ResponseEntity.notFound().build();
	}

	@PreAuthorize("isAuthenticated()")
	@GetMapping(path = "/oslc/config/serviceProvider/{serviceProviderId}", produces = {
			"application/rdf+xml",
			MediaType.APPLICATION_XML_VALUE,
			"text/turtle"
	})
	public ResponseEntity<ServiceProvider> getServiceProvider(@PathVariable String serviceProviderId) {
		if (LOG.isInfoEnabled()) {
			LOG.info(String.format("%s - GET configuration service provider '%s'", SecurityContextHolder.getContext().getAuthentication().getName(), serviceProviderId));
		}
		// The READ check runs before the lookup, so if it throws, the provider is never loaded;
		// any value it returns is ignored.
		projectAccessLevelService.checkAccessLevel(serviceProviderId, "READ");
		ServiceProvider sp = spc.getServiceProvider(serviceProviderId);
		if (sp != null) {
			return ResponseEntity.ok().header("Oslc-Core-Version", "2.0")
					.body(sp);
		}
		return ResponseEntity.notFound().build();
	}
}
