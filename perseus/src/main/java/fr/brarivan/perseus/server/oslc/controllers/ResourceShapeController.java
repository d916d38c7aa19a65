/*
 * Serves OSLC resource shapes under /oslc/shapes. A metaclass shape is built by looking up the
 * metaclass by id, then its metamodel, in the registries. Both are handed, with the OSLC URI
 * builder factory, to MetaclassResourceShapeProvider, and a failure of either lookup gives 404. A
 * matching OPTIONS handler advertises GET as the only method. A generic path returns a shape that
 * carries only its own URI.
 */
package fr.brarivan.perseus.server.oslc.controllers;

import fr.brarivan.perseus.server.dto.meta.MetaclassDTO;
import fr.brarivan.perseus.server.dto.meta.MetamodelDTO;
import fr.brarivan.perseus.server.meta.services.api.IMetaclassRegistry;
import fr.brarivan.perseus.server.meta.services.api.IMetamodelRegistry;
import fr.brarivan.perseus.server.oslc.rdf.oslc.core.ResourceShape;
import fr.brarivan.perseus.server.oslc.resources.MetaclassResourceShapeProvider;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URISyntaxException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.util.UriBuilderFactory;

@RestController
@RequestMapping(path = "/oslc/shapes")
public class ResourceShapeController {
	@Autowired
	private IMetaclassRegistry mcRegistry;
	@Autowired
	private IMetamodelRegistry mmRegistry;
	/**
	 * Every shape URI built here comes from builders of this factory, so any base it is configured
	 * with prefixes those URIs.
	 */
	@Autowired
	@Qualifier("oslcUriBuilderFactory")
	private UriBuilderFactory uriBuilderFactory;
	
	/**
	 * {rsPath} matches a single path segment only, so /oslc/shapes/metaclass/5 is routed to the
	 * metaclass handler and not here.
	 */
	@GetMapping(path = "/{rsPath}", produces = {
			"application/rdf+xml",
			MediaType.APPLICATION_XML_VALUE,
			MediaType.TEXT_XML_VALUE,
			"text/turtle"
	})
	public ResourceShape getResourceShape(@PathVariable String rsPath, HttpServletRequest req) throws URISyntaxException {
		// rsPath fills the {rsPath} template variable, so a path of foo yields the factory's base
		// followed by /oslc/shapes/foo.
		return new ResourceShape(uriBuilderFactory
				.builder()
				.path("/oslc/shapes/{rsPath}")
				.build(rsPath));
	}

	@RequestMapping(method = { RequestMethod.OPTIONS }, path = "/metaclass/{mcId}", produces = {
			"application/rdf+xml",
			MediaType.APPLICATION_XML_VALUE,
			MediaType.TEXT_XML_VALUE,
			"text/turtle"
	})
	public void options(@PathVariable long mcId, HttpServletResponse resp) throws ServletException, IOException {
		// Allow and the CORS Access-Control-Allow-Methods header both list GET alone, and the
		// status is set to 200 with no body written.
		resp.addHeader(HttpHeaders.ALLOW, "GET");
		resp.addHeader("Access-Control-Allow-Methods", "GET");
		resp.addHeader("Oslc-Core-Version", "2.0");
		resp.setStatus(200);
	}

	@GetMapping(path = "/metaclass/{mcId}", produces = {
			"application/rdf+xml",
			MediaType.APPLICATION_XML_VALUE,
			MediaType.TEXT_XML_VALUE,
			"text/turtle"
	})
	@Transactional(readOnly = true)
	public ResourceShape getResourceShape(@PathVariable long mcId) throws ServletException, IOException {
		// Retrieve the metaclass
		MetaclassDTO mc = mcRegistry.getMetaclassByUid(mcId).orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND));
		// Retrieve its metamodel
		MetamodelDTO mm = mmRegistry.getMetamodelByID(mc.getMetamodelUid()).orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND));
		// Create the resource provider
		MetaclassResourceShapeProvider rsProvider = new MetaclassResourceShapeProvider(mc, mm, uriBuilderFactory);
		// A new provider is created for each request, so the shape reflects the registry content
		// at the time of the call.
		return rsProvider.getResourceShape();
	}
}
