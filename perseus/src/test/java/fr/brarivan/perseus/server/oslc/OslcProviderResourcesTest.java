/*
 * Tests the OSLC provider end to end over HTTP against a server on a random port. The test helpers
 * create an owner, a project and a published model; the test then reads the project's service
 * provider, one model object as RDF/XML and that object's resource shape, runs oslc.where queries,
 * and PUTs the object back with one added link. The in-thread security context used for the direct
 * service calls is cleared before any HTTP call, so requests authenticate only with the
 * PerseusHttp credentials. Server URIs carry the configured host name, so each one is cut to its
 * path and sent to the local port, and every response is parsed with Jena for the assertions.
 */
package fr.brarivan.perseus.server.oslc;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import fr.brarivan.ocp.OcpTests;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.perseus.server.app.PerseusHttp;
import fr.brarivan.perseus.server.app.PerseusModels;
import fr.brarivan.perseus.server.app.PerseusTestApplication;
import fr.brarivan.perseus.server.oslc.configuration.OslcProperties;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.Statement;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ActiveProfiles;

/**
 * Job (OSLC provider, resources part): a friend reads a project's service provider, a published model object as an
 * OSLC resource and its resource shape, finds objects with the provider's query capability (oslc.where on the
 * properties the resources show), and PUTs a resource back with one more link.
 */
@SpringBootTest(classes = PerseusTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("dev")
class OslcProviderResourcesTest {

	/**
	 * Core OSLC namespace; queryBase, resourceShape and name are built by appending their local
	 * names to it.
	 */
	private static final String OSLC = "http://open-services.net/ns/core#";

	@LocalServerPort
	private int port;

	@Autowired
	private ApplicationContext context;

	/**
	 * Supplies the host name the server writes into OSLC URIs; expected URIs are built from it and
	 * compared exactly.
	 */
	@Autowired
	private OslcProperties oslcProperties;

	@Test
	void modelObjectsAreServedQueriedAndLinked() throws Exception {
		// The direct service calls that follow run as this signed-in account: an
		// Administrator-role owner is created, then a second account with no role.
		OcpTests.signIn(context.getBean(IAccountSearchService.class), "admin", "Server Admin");
		String owner = OcpTests.newAccount(context, "Administrator");
		// The stranger has no role and no part in the project; it is used only to expect a 403 on
		// the object.
		PerseusHttp stranger = new PerseusHttp(port, OcpTests.newAccount(context, null), OcpTests.PASSWORD);
		// Signs in as the owner so the project is created on that account's behalf.
		OcpTests.signIn(context.getBean(IAccountSearchService.class), owner);
		String projectId = OcpTests.newProject(context, owner).getId();
		// Without this, the in-thread sign-in would still be set while the HTTP calls run.
		SecurityContextHolder.clearContext();
		PerseusHttp http = new PerseusHttp(port, owner, OcpTests.PASSWORD);
		long modelId = new PerseusModels(http).publishedModel(projectId, "published");
		// A signed-in HttpClient kept for get, which builds its requests by hand rather than
		// through PerseusHttp.
		HttpClient session = http.signIn();
		String host = oslcProperties.getHostName();

		// The query capability is found as whichever subject carries oslc:queryBase; next() fails
		// if the provider declares none.
		Model sp = get(session, host + "/oslc/serviceProviders/" + projectId);
		Resource queryCapability = sp.listSubjectsWithProperty(sp.createProperty(OSLC, "queryBase")).next();
		String queryBase = queryCapability.getPropertyResourceValue(sp.createProperty(OSLC, "queryBase")).getURI();
		assertThat(queryBase).isEqualTo(host + "/oslc/model/" + projectId + "/q");

		// Object URIs take the form host/oslc/model/{projectId}/{modelId}/{objectId}; "root" is
		// the object id.
		String rootUri = host + "/oslc/model/" + projectId + "/" + modelId + "/root";
		Model root = read(http.send(http.request(local(rootUri)).header("Accept", "application/rdf+xml")).body());
		Resource rootResource = root.getResource(rootUri);
		assertThat(rootResource.getProperty(root.createProperty("http://purl.org/dc/terms/title")).getString()).isEqualTo("Root");
		// The same GET made by an account without access to the project must be refused.
		assertThat(stranger.send(stranger.request(local(rootUri)).header("Accept", "application/rdf+xml")).statusCode()).isEqualTo(403);
		// The metamodel namespace is taken from the pers_mm prefix the response declares, so later
		// queries bind exactly the namespace the resources use.
		String metamodelNs = root.getNsPrefixURI("pers_mm");
		assertThat(rootResource.getProperty(root.createProperty(metamodelNs, "label")).getString()).isEqualTo("Root");
		// The shape URI is dereferenced through get, which also asserts a 200.
		Model shape = get(session, rootResource.getPropertyResourceValue(root.createProperty(OSLC, "resourceShape")).getURI());
		assertThat(shape.listObjectsOfProperty(shape.createProperty(OSLC, "name")).mapWith(node -> node.asLiteral().getString()).toList())
				.contains("label", "parts");

		// the query names a property as the resources show it (their pers_mm namespace)
		String partUri = host + "/oslc/model/" + projectId + "/" + modelId + "/part";
		// With pers_mm bound through oslc.prefix, a where clause on label "Part" must answer only
		// the part object.
		assertThat(query(http, queryBase, "pers_mm:label=\"Part\"", metamodelNs)).containsExactly(partUri);
		// and a reference by the URI of its target
		assertThat(query(http, queryBase, "pers_mm:parts=<" + partUri + ">", metamodelNs)).containsExactly(rootUri);

		// The link property comes from the OSLC requirements vocabulary, not from the metamodel.
		Property satisfies = root.createProperty("http://open-services.net/ns/rm#satisfies");
		// a friend adds a link, titled as OSLC links are (dcterms:title on the reified statement)
		Statement link = root.createStatement(rootResource, satisfies, root.createResource("http://requirements.invalid/req/1"));
		// Reifying does not add the triple itself, so the link is added to the model first;
		// otherwise the PUT body would hold only statements about it.
		root.add(link);
		// The title goes on the reified statement, not on the root resource.
		link.createReifiedStatement().addProperty(root.createProperty("http://purl.org/dc/terms/title"), "Requirement 1");
		StringWriter rdf = new StringWriter();
		// The whole model read earlier is written back, so the PUT carries the object's existing
		// properties along with the new link.
		root.write(rdf, "RDF/XML");
		HttpResponse<String> put = http.send(http.request(local(rootUri)).header("Content-Type", "application/rdf+xml")
				.header("Accept", "application/rdf+xml").PUT(HttpRequest.BodyPublishers.ofString(rdf.toString())));
		// The response body is used as the description, so a failure shows the server's message.
		assertThat(put.statusCode()).as(put.body()).isEqualTo(200);
		// A fresh GET checks that the link was stored, not only accepted.
		Model linked = read(http.send(http.request(local(rootUri)).header("Accept", "application/rdf+xml")).body());
		assertThat(linked.getResource(rootUri).getPropertyResourceValue(satisfies).getURI()).isEqualTo("http://requirements.invalid/req/1");
	}

	/**
	 * Registers a metamodel whose Thing gains an optional String description, publishes a root
	 * with a description, and expects the OSLC resource to carry it as pers_mm:description.
	 */
	@Test
	void theDescriptionOfAModelObjectIsServedAsItsText() throws Exception {
		OslcTests.Owner owner = OslcTests.newOwner(context, port);
		PerseusModels models = new PerseusModels(owner.http());
		// the metamodel's Thing has a description attribute too
		String mmUri = "http://test.example/" + OcpTests.unique("mm");
		// The text replacement inserts the description attribute just before label; it depends on
		// the template containing the exact substring used as the anchor.
		models.mutation("registerMetamodels", "RegisterMetamodelsSuccessPayload { message }", Map.of("data", PerseusModels.metamodel(mmUri)
				.replace("\"label\": {", "\"description\": {\"kind\": \"attribute\", \"type\": \"t:String\", \"lowerBound\": 0, \"upperBound\": 1}, \"label\": {")));
		// Stays null if no registered metamodel has this URI.
		String hash = null;
		for (JsonNode metamodel : owner.http().graphql("{ viewer { metamodels { uri hash } } }").at("/data/viewer/metamodels")) {
			// Keeps the hash of the matching metamodel and otherwise keeps the previous value, so
			// the loop ends with the match whatever its position.
			hash = metamodel.path("uri").asText().equals(mmUri) ? metamodel.path("hash").asText() : hash;
		}
		long modelId = models.createModel(owner.projectId(), "described");
		// Adds a description entry at the start of the root's props.
		JsonNode job = models.publish(PerseusModels.update(owner.projectId(), hash, modelId, "described",
				PerseusModels.thing("root", "Root").replace("\"props\": {", "\"props\": {\"description\": \"A root thing\", ")));
		assertThat(job.at("/result/outcome").asText()).as(job.toString()).isEqualTo("SUCCESS");
		String rootUri = oslcProperties.getHostName() + "/oslc/model/" + owner.projectId() + "/" + modelId + "/root";
		Model root = read(owner.http().send(owner.http().request(local(rootUri)).header("Accept", "application/rdf+xml")).body());
		// The lexical form is compared, so the literal's datatype does not matter.
		assertThat(root.getResource(rootUri).getProperty(root.createProperty(root.getNsPrefixURI("pers_mm"), "description")).getLiteral().getLexicalForm())
				.isEqualTo("A root thing");
	}

	/** The URIs of the resources the query capability answers for the where clause. */
	private List<String> query(PerseusHttp http, String queryBase, String where, String metamodelNs) throws Exception {
		// Both parameters are URL-encoded; for example pers_mm:label="Part" is sent as
		// pers_mm%3Alabel%3D%22Part%22.
		Model found = read(http.send(http.request(local(queryBase) + "?oslc.where=" + encode(where) + "&oslc.prefix="
				+ encode("pers_mm=<" + metamodelNs + ">")).header("Accept", "application/rdf+xml")).body());
		// Answers the URIs of the ldp:contains members; the callers' containsExactly then fails on
		// any extra or missing member.
		return found.listObjectsOfProperty(found.createProperty("http://www.w3.org/ns/ldp#contains")).mapWith(node -> node.asResource().getURI()).toList();
	}

	/** The path of a URI the server names with its configured host name. */
	private String local(String uri) {
		return URI.create(uri).getRawPath();
	}

	/**
	 * Sends the request on the session client to the local port, with the URI as the assertion
	 * description.
	 */
	private Model get(HttpClient session, String uri) throws Exception {
		HttpResponse<String> response = session.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + local(uri)))
				.header("Accept", "application/rdf+xml").build(), HttpResponse.BodyHandlers.ofString());
		assertThat(response.statusCode()).as(uri).isEqualTo(200);
		return read(response.body());
	}

	private static Model read(String rdfXml) {
		// Each call parses into a new default model, so the contents of separate responses never
		// mix.
		return ModelFactory.createDefaultModel().read(new StringReader(rdfXml), null, "RDF/XML");
	}

	private static String encode(String value) {
		// Form encoding; a space is sent as '+'.
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
