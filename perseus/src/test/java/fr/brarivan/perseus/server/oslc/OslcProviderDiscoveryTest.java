/*
 * Reads the discovery documents as an OSLC friend would, through MockMvc with the Spring Security
 * filter chain and an authenticated principal. The rootservices response is parsed as RDF/XML. It
 * must name the OAuth request token, access token and consumer key URLs and the catalog, all under
 * the configured host name. The catalog it points to is then fetched and must be typed as a
 * service provider catalog, with an OAuth configuration and the expected domain.
 */
package fr.brarivan.perseus.server.oslc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.authentication;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import fr.brarivan.perseus.server.app.PerseusTestApplication;
import fr.brarivan.perseus.server.common.security.PerseusPollingUser;
import fr.brarivan.perseus.server.oslc.configuration.OslcProperties;

import java.io.StringReader;
import java.util.List;
import java.util.UUID;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.vocabulary.RDF;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.test.web.servlet.setup.SecurityMockMvcConfigurers;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * Job (OSLC provider, discovery part): a friend reads this server's rootservices, which name the OAuth 1.0a URLs,
 * the consumer key request URL and the catalog, and then the catalog itself.
 */
@SpringBootTest(classes = PerseusTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("dev")
class OslcProviderDiscoveryTest {

	/**
	 * Prefix for the OSLC core terms read from the catalog.
	 */
	private static final String OSLC = "http://open-services.net/ns/core#";

	/**
	 * Prefix of the properties that carry the OAuth URLs on the rootservices resource.
	 */
	private static final String JFS = "http://jazz.net/xmlns/prod/jazz/jfs/1.0/";

	@Autowired
	private WebApplicationContext context;

	@Autowired
	private OslcProperties oslcProperties;

	@Test
	void rootServicesLeadToTheCatalogAndItsOAuthUrls() throws Exception {
		// Requests go in-process through the mock servlet layer, not over the random port, with
		// the security filters applied.
		MockMvc mvc = MockMvcBuilders.webAppContextSetup(context).apply(SecurityMockMvcConfigurers.springSecurity()).build();
		// A polling user with a random id, no credentials and no authorities; authentication()
		// attaches it to each request.
		Authentication user = new UsernamePasswordAuthenticationToken(new PerseusPollingUser(UUID.randomUUID(), "reader"),
				null, List.of());
		// Configured host name, prefixed to every URL the documents must contain.
		String host = oslcProperties.getHostName();

		// The route's own URL is the parse base, so relative URIs in the document resolve against
		// it.
		Model root = read(mvc.perform(get("/oslc/rootservices").accept("application/rdf+xml").with(authentication(user)))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsString(), host + "/oslc/rootservices");
		Resource rootServices = root.getResource(host + "/oslc/rootservices");
		assertThat(uri(root, rootServices, JFS + "oauthRequestTokenUrl")).isEqualTo(host + "/oauth/request/token");
		assertThat(uri(root, rootServices, JFS + "oauthAccessTokenUrl")).isEqualTo(host + "/oauth/request/accessToken");
		assertThat(uri(root, rootServices, JFS + "oauthRequestConsumerKeyUrl")).isEqualTo(host + "/oauth/request/provKey");
		// The catalog is reached through the rootservices entry, as a friend would find it.
		Resource catalogEntry = rootServices
				.getPropertyResourceValue(root.createProperty("http://jazz.net/xmlns/prod/jazz/discovery/1.0/oslcCatalogs"));
		assertThat(catalogEntry.getURI()).isEqualTo(host + "/oslc/catalog");

		Model catalog = read(mvc.perform(get("/oslc/catalog").accept("application/rdf+xml").with(authentication(user)))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsString(), host + "/oslc/catalog");
		Resource catalogResource = catalog.getResource(host + "/oslc/catalog");
		assertThat(catalogResource.hasProperty(RDF.type, catalog.createResource(OSLC + "ServiceProviderCatalog"))).isTrue();
		assertThat(uri(catalog, catalogResource, OSLC + "domain")).isEqualTo("http://open-services.net/ns/am#");
		// The OAuth settings sit on a separate node linked from the catalog.
		Resource oauth = catalogResource.getPropertyResourceValue(catalog.createProperty(OSLC + "oauthConfiguration"));
		assertThat(uri(catalog, oauth, OSLC + "oauthRequestTokenURI")).isEqualTo(host + "/oauth/request/token");
	}

	private static Model read(String rdfXml, String base) {
		return ModelFactory.createDefaultModel().read(new StringReader(rdfXml), base, "RDF/XML");
	}

	/**
	 * getPropertyResourceValue returns null when the property is absent, so a missing entry fails
	 * the test with a NullPointerException.
	 */
	private static String uri(Model model, Resource subject, String property) {
		return subject.getPropertyResourceValue(model.createProperty(property)).getURI();
	}
}
