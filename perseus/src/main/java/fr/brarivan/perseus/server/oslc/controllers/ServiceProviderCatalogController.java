/*
 * Returns the OSLC service provider catalog at /oslc/catalog to authenticated callers, logging the
 * caller's name first. The catalog comes from ServiceProviderCatalogService. A found catalog is
 * sent with the Oslc-Core-Version 2.0 header as RDF/XML, XML or Turtle; a null one becomes 404
 * with an empty body.
 */
package fr.brarivan.perseus.server.oslc.controllers;

import fr.brarivan.perseus.server.oslc.rdf.oslc.core.ServiceProviderCatalog;
import fr.brarivan.perseus.server.oslc.services.ServiceProviderCatalogService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ServiceProviderCatalogController {
	private static final Logger LOG = LoggerFactory.getLogger(ServiceProviderCatalogController.class);

	@Autowired
	private ServiceProviderCatalogService spc;

	@PreAuthorize("isAuthenticated()")
	@GetMapping(path = "/oslc/catalog", produces = {
			"application/rdf+xml",
			MediaType.APPLICATION_XML_VALUE,
			"text/turtle"
	})
	public ResponseEntity<ServiceProviderCatalog> getServiceProviderCatalog() {
		// The check avoids formatting the message and reading the security context when info
		// logging is off.
		if (LOG.isInfoEnabled()) {
			LOG.info(String.format("%s - GET service provider catalog"
					, SecurityContextHolder.getContext().getAuthentication().getName()));
		}
		ServiceProviderCatalog catalog = spc.getServiceProviderCatalog();
		if (catalog != null) {
			return ResponseEntity.ok().header("Oslc-Core-Version", "2.0")
					.body(catalog);
		}
		return ResponseEntity.notFound().build();
	}
}
