/*
 * Returns one OSLC service provider, chosen by the id in the path, to authenticated callers, and
 * accepts JSON as well as RDF/XML, XML and Turtle. After logging the caller, it runs a READ access
 * check on the id, then fetches the provider from ServiceProviderCatalogService. A null result
 * gives 404; otherwise the provider is sent with Oslc-Core-Version 2.0.
 */
package fr.brarivan.perseus.server.oslc.controllers;

import fr.brarivan.perseus.server.common.services.api.IProjectAccessLevelService;
import fr.brarivan.perseus.server.oslc.rdf.oslc.core.ServiceProvider;
import fr.brarivan.perseus.server.oslc.services.ServiceProviderCatalogService;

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
public class ServiceProviderController {
	private static final Logger LOG = LoggerFactory.getLogger(ServiceProviderController.class);

	@Autowired
	private ServiceProviderCatalogService spc;
	@Autowired
	private IProjectAccessLevelService projectAccessLevelService;

	@PreAuthorize("isAuthenticated()")
	@GetMapping(path = "/oslc/serviceProviders/{serviceProviderId}", produces = {
			"application/rdf+xml",
			MediaType.APPLICATION_XML_VALUE,
			MediaType.APPLICATION_JSON_VALUE,
			"text/turtle"
	})
	public ResponseEntity<ServiceProvider> getServiceProvider(@PathVariable String serviceProviderId) {
		if (LOG.isInfoEnabled()) {
			LOG.info(String.format("%s - GET service provider '%s'", SecurityContextHolder.getContext().getAuthentication().getName(), serviceProviderId));
		}
		// The access check runs before the lookup, so an exception from it stops the request
		// before any provider is loaded; any value it returns is ignored.
		projectAccessLevelService.checkAccessLevel(serviceProviderId, "READ");
		ServiceProvider sp = spc.getServiceProvider(serviceProviderId);
		if (sp != null) {
			return ResponseEntity.ok().header("Oslc-Core-Version", "2.0")
					.body(sp);
		}
		return ResponseEntity.notFound().build();
	}
}
