/*
 * Answers the root services discovery request at /oslc/rootservices with an RDF/XML description
 * that points clients at the OSLC catalog and at the OAuth endpoints. The host name from
 * OslcProperties prefixes every URL, and the realm from OauthProperties names the OAuth realm. The
 * handler writes the response itself through the servlet output stream and returns void, so no
 * Spring message converter serializes a body. The produces list only decides which Accept headers
 * this mapping matches.
 */
package fr.brarivan.perseus.server.oslc.controllers;

import fr.brarivan.perseus.server.oauth.configuration.OauthProperties;
import fr.brarivan.perseus.server.oslc.configuration.OslcProperties;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.Resource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class OslcRootController {
	@Autowired
	private OslcProperties oslcProps;
	@Autowired
	private OauthProperties oauthProps;

	@GetMapping(path = "/oslc/rootservices", produces = { "application/rdf+xml",
			MediaType.APPLICATION_XML_VALUE, MediaType.TEXT_XML_VALUE })
	public void getServiceProviderCatalog(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Model model = ModelFactory.createDefaultModel();
		model.setNsPrefix("dcterms", "http://purl.org/dc/terms/");
		model.setNsPrefix("jd", "http://jazz.net/xmlns/prod/jazz/discovery/1.0/");
		model.setNsPrefix("jfs", "http://jazz.net/xmlns/prod/jazz/jfs/1.0/");
		model.setNsPrefix("oslc", "http://open-services.net/ns/core#");

		Resource root = model.createResource(oslcProps.getHostName() + "/oslc/rootservices");
		root.addProperty(model.createProperty("http://purl.org/dc/terms/", "title"), "Root Services");
		root.addProperty(model.createProperty("http://jazz.net/xmlns/prod/jazz/jfs/1.0/", "oauthDomain"), oslcProps.getHostName());
		root.addProperty(model.createProperty("http://jazz.net/xmlns/prod/jazz/jfs/1.0/", "oauthRealmName"), oauthProps.getRealm());
		root.addProperty(model.createProperty("http://jazz.net/xmlns/prod/jazz/jfs/1.0/", "oauthRequestConsumerKeyUrl"),
				model.createResource(oslcProps.getHostName() + "/oauth/request/provKey"));
		root.addProperty(model.createProperty("http://jazz.net/xmlns/prod/jazz/jfs/1.0/", "oauthApprovalModuleUrl"),
				model.createResource(oslcProps.getHostName() + "/admin/oauth/consumers"));
		root.addProperty(model.createProperty("http://jazz.net/xmlns/prod/jazz/jfs/1.0/", "oauthRequestTokenUrl"),
				model.createResource(oslcProps.getHostName() + "/oauth/request/token"));
		root.addProperty(model.createProperty("http://jazz.net/xmlns/prod/jazz/jfs/1.0/", "oauthUserAuthorizationUrl"),
				model.createResource(oslcProps.getHostName() + "/authorize/oauth"));
		root.addProperty(model.createProperty("http://jazz.net/xmlns/prod/jazz/jfs/1.0/", "oauthAccessTokenUrl"),
				model.createResource(oslcProps.getHostName() + "/oauth/request/accessToken"));

		Resource serviceProviderCatalog = model.createResource(oslcProps.getHostName() + "/catalog/singleton",
				model.createResource("http://open-services.net/ns/core#ServiceProviderCatalog"));

		Resource domainAM = model.createResource("http://open-services.net/ns/am#");
		Property propOslcDomain = model.createProperty("http://open-services.net/ns/core#domain");

		serviceProviderCatalog.addProperty(propOslcDomain, domainAM);

		root.addProperty(model.createProperty("http://jazz.net/xmlns/prod/jazz/discovery/1.0/", "oslcCatalogs"), serviceProviderCatalog);

		// Headers are added before the first write to the output stream, because once the body
		// starts going out the response is committed and later headers are dropped. The
		// Content-Type is fixed to application/rdf+xml even when the request matched on
		// application/xml or text/xml.
		resp.addHeader("Oslc-Core-Version", "2.0");
		resp.addHeader(HttpHeaders.CONTENT_TYPE, "application/rdf+xml");

		resp.getOutputStream().write(String
								.format("<rdf:Description rdf:about=\"%1$s/oslc/rootservices\"\r\n" 
										+ "    xmlns:dc=\"http://purl.org/dc/terms/\"\r\n"
										+ "    xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\r\n"
										+ "    xmlns:jd=\"http://jazz.net/xmlns/prod/jazz/discovery/1.0/\"\r\n"
										+ "    xmlns:oslc=\"http://open-services.net/ns/core#\"\r\n"
										+ "    xmlns:jfs=\"http://jazz.net/xmlns/prod/jazz/jfs/1.0/\">\r\n"
										+ "<jd:oslcCatalogs>\r\n"
										+ "  <oslc:ServiceProviderCatalog rdf:about=\"%1$s/oslc/catalog\">\r\n"
										+ "    <oslc:domain rdf:resource=\"%2$s\"/>\r\n"
										+ "  </oslc:ServiceProviderCatalog>\r\n"
										+ "</jd:oslcCatalogs>\r\n"
										+ "<jfs:oauthAccessTokenUrl rdf:resource=\"%1$s/oauth/request/accessToken\"/>\r\n"
										+ "<jfs:oauthUserAuthorizationUrl rdf:resource=\"%1$s/authorize/oauth\"/>\r\n"
										+ "<jfs:oauthRequestTokenUrl rdf:resource=\"%1$s/oauth/request/token\"/>\r\n"
										+ "<jfs:oauthApprovalModuleUrl rdf:resource=\"%1$s/admin/oauth/consumers\"/>\r\n"
										+ "<jfs:oauthRequestConsumerKeyUrl rdf:resource=\"%1$s/oauth/request/provKey\"/>\r\n"
										+ "<jfs:oauthRealmName>%3$s</jfs:oauthRealmName>\r\n"
										+ "<jfs:oauthDomain>%1$s</jfs:oauthDomain>\r\n"
										+ "<dc:title>Root Services</dc:title>\r\n"
										+ "</rdf:Description>",
										oslcProps.getHostName(),
										"http://open-services.net/ns/am#",
										oauthProps.getRealm())
                                .getBytes(StandardCharsets.UTF_8));

		// Flushing sends the written bytes and commits the response; because the handler returns
		// void, nothing else is added after it.
		resp.getOutputStream().flush();
	}
}
