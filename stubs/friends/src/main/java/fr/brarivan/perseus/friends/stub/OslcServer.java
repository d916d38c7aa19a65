// Stand-in for an OSLC friend server: rootservices, OAuth 1.0a or Basic, catalog, service providers, artifacts in RDF.
package fr.brarivan.perseus.friends.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.friends.stub.StubHttp.Request;
import fr.brarivan.perseus.friends.stub.StubHttp.Response;
import fr.brarivan.perseus.friends.stub.StubHttp.Router;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.Statement;
import org.apache.jena.vocabulary.DCTerms;
import org.apache.jena.vocabulary.RDF;

/**
 * Serves, under a path prefix, what a friend server offers to the OSLC consumer: a public rootservices document
 * with its OAuth URLs and consumer key request URL, and, behind OAuth 1.0a or HTTP Basic, one service provider
 * catalog, the service providers and their artifacts (full RDF/XML with an ETag, compact form, an HTML preview, PUT
 * with If-Match). Everything is built from the users, providers and artifacts stored through the Java API.
 */
public class OslcServer implements AutoCloseable {

	public static final String OSLC = "http://open-services.net/ns/core#";

	public static final String JFS = "http://jazz.net/xmlns/prod/jazz/jfs/1.0/";

	public static final String JD = "http://jazz.net/xmlns/prod/jazz/discovery/1.0/";

	public static final String RDF_XML = "application/rdf+xml";

	public static final String COMPACT = "application/x-oslc-compact+xml";

	/** A service provider: its artifacts live under its URI. */
	public record Provider(String id, String title, String domain) {
	}

	private static final class Artifact {
		private final String providerId;

		private Model model;

		private int version = 1;

		private Artifact(String providerId, Model model) {
			this.providerId = providerId;
			this.model = model;
		}
	}

	private final String prefix;

	private final String providerPath;

	private final String artifactPath;

	private final OAuth1Provider oauth;

	private final Map<String, String> users = new ConcurrentHashMap<>();

	private final Map<String, Provider> providers = java.util.Collections.synchronizedMap(new LinkedHashMap<>());

	private final Map<String, Artifact> artifacts = new ConcurrentHashMap<>();

	private final Set<String> deleted = ConcurrentHashMap.newKeySet();

	private StubHttp.Server ownServer;

	private String base;

	/**
	 * @param prefix       path of the OSLC part, e.g. "/oslc"
	 * @param providerPath path of the providers under the prefix, e.g. "providers" ({prefix}/{providerPath}/{id})
	 * @param artifactPath path of the artifacts under a provider, e.g. "resources" ({provider}/{artifactPath}/{id})
	 */
	public OslcServer(String prefix, String providerPath, String artifactPath) {
		this.prefix = prefix;
		this.providerPath = providerPath;
		this.artifactPath = artifactPath;
		this.oauth = new OAuth1Provider("OSLC stand-in " + prefix);
	}

	/** Starts a stand-alone OSLC server on 127.0.0.1 (port 0 = any free port), paths /oslc/providers/{id}/resources/{id}. */
	public static OslcServer start(int port) throws java.io.IOException {
		OslcServer oslc = new OslcServer("/oslc", "providers", "resources");
		oslc.ownServer = StubHttp.start(port);
		oslc.mount(oslc.ownServer.router(), oslc.ownServer.baseUrl());
		return oslc;
	}

	/** Adds this server's routes to a router whose server answers at {@code baseUrl}. */
	public void mount(Router router, String baseUrl) {
		this.base = baseUrl;
		String p = Pattern.quote(prefix);
		String sp = p + "/" + Pattern.quote(providerPath) + "/(?<pid>[^/]+)";
		router.add("GET", p + "/rootservices", r -> rdf(rootServices(), null));
		router.add("POST", p + "/oauth/consumerKey", this::consumerKey);
		router.add("POST", p + "/oauth/requestToken", oauth::requestToken);
		router.add("GET", p + "/oauth/requestToken", oauth::requestToken);
		router.add("GET", p + "/oauth/authorize", this::authorize);
		router.add("POST", p + "/oauth/accessToken", oauth::accessToken);
		router.add("GET", p + "/oauth/accessToken", oauth::accessToken);
		router.add("POST", p + "/admin/consumers/(?<key>[^/]+)", this::approve);
		router.add("GET", p + "/catalog", r -> secured(r, () -> rdf(catalog(), null)));
		router.add("GET", sp, r -> secured(r, () -> provider(r.group("pid"))));
		router.add("GET", sp + "/" + Pattern.quote(artifactPath) + "/[^/]+", r -> secured(r, () -> getArtifact(r)));
		router.add("PUT", sp + "/" + Pattern.quote(artifactPath) + "/[^/]+", r -> secured(r, () -> putArtifact(r)));
	}

	// ---- Java API -----------------------------------------------------------------------------------------------

	public String baseUrl() {
		return base;
	}

	public String rootServicesUrl() {
		return base + prefix + "/rootservices";
	}

	public String catalogUrl() {
		return base + prefix + "/catalog";
	}

	public String providerUrl(String providerId) {
		return base + prefix + "/" + providerPath + "/" + providerId;
	}

	public String artifactUrl(String providerId, String artifactId) {
		return providerUrl(providerId) + "/" + artifactPath + "/" + artifactId;
	}

	public OAuth1Provider oauth() {
		return oauth;
	}

	/** A user who may sign in with HTTP Basic and authorize OAuth request tokens. */
	public void addUser(String name, String password) {
		users.put(name, password);
	}

	public String addProvider(String id, String title, String domain) {
		providers.put(id, new Provider(id, title, domain));
		return providerUrl(id);
	}

	/** Stores an artifact with its type, title and identifier; returns its URI. */
	public String addArtifact(String providerId, String id, String title, String typeUri) {
		if (!providers.containsKey(providerId)) {
			throw new IllegalArgumentException("Unknown provider " + providerId);
		}
		String uri = artifactUrl(providerId, id);
		Model model = ModelFactory.createDefaultModel();
		model.setNsPrefix("dcterms", DCTerms.NS).setNsPrefix("oslc", OSLC);
		model.createResource(uri).addProperty(RDF.type, model.createResource(typeUri)).addProperty(DCTerms.title, title)
				.addProperty(DCTerms.identifier, id);
		artifacts.put(uri, new Artifact(providerId, model));
		deleted.remove(uri);
		return uri;
	}

	/** A copy of the artifact's current RDF, if it exists. */
	public Optional<Model> artifact(String uri) {
		Artifact artifact = artifacts.get(uri);
		if (artifact == null) {
			return Optional.empty();
		}
		synchronized (artifact) {
			return Optional.of(ModelFactory.createDefaultModel().add(artifact.model));
		}
	}

	/** Changes one literal property of an artifact (e.g. its title), as an edit made on the friend server. */
	public void setLiteral(String uri, String propertyUri, String value) {
		Artifact artifact = existing(uri);
		synchronized (artifact) {
			Resource r = artifact.model.getResource(uri);
			Property property = artifact.model.createProperty(propertyUri);
			r.removeAll(property);
			if (value != null) {
				r.addProperty(property, value);
			}
			artifact.version++;
		}
	}

	/** Reads one literal property of an artifact. */
	public Optional<String> literal(String uri, String propertyUri) {
		Artifact artifact = existing(uri);
		synchronized (artifact) {
			Statement s = artifact.model.getResource(uri).getProperty(artifact.model.createProperty(propertyUri));
			return Optional.ofNullable(s).filter(st -> st.getObject().isLiteral()).map(Statement::getString);
		}
	}

	/** Deletes an artifact: later requests for it answer 410 Gone. */
	public void deleteArtifact(String uri) {
		if (artifacts.remove(uri) != null) {
			deleted.add(uri);
		}
	}

	public boolean hasArtifact(String providerId, String artifactId) {
		return artifacts.containsKey(artifactUrl(providerId, artifactId));
	}

	@Override
	public void close() {
		if (ownServer != null) {
			ownServer.close();
		}
	}

	// ---- HTTP ---------------------------------------------------------------------------------------------------

	private Model rootServices() {
		Model m = newModel();
		m.setNsPrefix("jfs", JFS).setNsPrefix("jd", JD);
		String oauthBase = base + prefix + "/oauth/";
		Resource root = m.createResource(rootServicesUrl()).addProperty(DCTerms.title, "OSLC stand-in root services")
				.addProperty(m.createProperty(JFS, "oauthRealmName"), oauth.realm())
				.addProperty(m.createProperty(JFS, "oauthDomain"), base + "/")
				.addProperty(m.createProperty(JFS, "oauthRequestConsumerKeyUrl"), m.createResource(oauthBase + "consumerKey"))
				.addProperty(m.createProperty(JFS, "oauthRequestTokenUrl"), m.createResource(oauthBase + "requestToken"))
				.addProperty(m.createProperty(JFS, "oauthUserAuthorizationUrl"), m.createResource(oauthBase + "authorize"))
				.addProperty(m.createProperty(JFS, "oauthAccessTokenUrl"), m.createResource(oauthBase + "accessToken"));
		Resource catalog = m.createResource(catalogUrl());
		domains().forEach(d -> catalog.addProperty(m.createProperty(OSLC, "domain"), m.createResource(d)));
		root.addProperty(m.createProperty(JD, "oslcCatalogs"), catalog);
		return m;
	}

	private Model catalog() {
		Model m = newModel();
		Resource catalog = m.createResource(catalogUrl(), m.createResource(OSLC + "ServiceProviderCatalog"))
				.addProperty(DCTerms.title, "Service Provider Catalog");
		domains().forEach(d -> catalog.addProperty(m.createProperty(OSLC, "domain"), m.createResource(d)));
		for (Provider provider : providerList()) {
			catalog.addProperty(m.createProperty(OSLC, "serviceProvider"), describe(m, provider));
		}
		return m;
	}

	private Response provider(String id) {
		Provider provider = providers.get(id);
		if (provider == null) {
			return Response.of(404, "text/plain", "No service provider " + id);
		}
		Model m = newModel();
		Resource sp = describe(m, provider);
		Resource service = m.createResource(m.createResource(OSLC + "Service"))
				.addProperty(m.createProperty(OSLC, "domain"), m.createResource(provider.domain()));
		sp.addProperty(m.createProperty(OSLC, "service"), service);
		return rdf(m, null);
	}

	private Resource describe(Model m, Provider provider) {
		return m.createResource(providerUrl(provider.id()), m.createResource(OSLC + "ServiceProvider"))
				.addProperty(DCTerms.title, provider.title()).addProperty(DCTerms.identifier, provider.id())
				.addProperty(DCTerms.description, provider.title() + " (id: " + provider.id() + ")");
	}

	private Response getArtifact(Request r) {
		String uri = base + r.exchange().getRequestURI().getRawPath();
		if (deleted.contains(uri)) {
			return Response.of(410, "text/plain", "Gone: " + uri);
		}
		Artifact artifact = artifacts.get(uri);
		if (artifact == null) {
			return Response.of(404, "text/plain", "Not found: " + uri);
		}
		synchronized (artifact) {
			Resource resource = artifact.model.getResource(uri);
			String title = Optional.ofNullable(resource.getProperty(DCTerms.title)).map(Statement::getString).orElse(uri);
			if (r.param("preview") != null) {
				return Response.of(200, "text/html; charset=UTF-8", preview(resource, title));
			}
			// The Accept header is only searched for the compact media type, so quality values are
			// ignored: a compact type listed with q=0 still gets the compact form in this stub,
			// whereas HTTP treats q=0 as not acceptable.
			String accept = String.valueOf(r.header("Accept"));
			if (accept.contains(COMPACT)) {
				Model m = newModel();
				Resource compact = m.createResource(uri, m.createResource(OSLC + "Compact")).addProperty(DCTerms.title, title);
				Optional.ofNullable(resource.getProperty(m.createProperty(OSLC, "icon")))
						.ifPresent(icon -> compact.addProperty(m.createProperty(OSLC, "icon"), icon.getObject()));
				Resource preview = m.createResource(m.createResource(OSLC + "Preview"))
						.addProperty(m.createProperty(OSLC, "document"), m.createResource(uri + "?preview=small"))
						.addProperty(m.createProperty(OSLC, "hintWidth"), "400px")
						.addProperty(m.createProperty(OSLC, "hintHeight"), "200px");
				compact.addProperty(m.createProperty(OSLC, "smallPreview"), preview);
				return rdf(m, COMPACT);
			}
			return rdf(artifact.model, RDF_XML).with("ETag", etag(artifact));
		}
	}

	private Response putArtifact(Request r) {
		String uri = base + r.exchange().getRequestURI().getRawPath();
		Artifact artifact = artifacts.get(uri);
		if (artifact == null) {
			return Response.of(deleted.contains(uri) ? 410 : 404, "text/plain", "No artifact " + uri);
		}
		Model incoming = ModelFactory.createDefaultModel();
		try {
			incoming.read(new ByteArrayInputStream(r.body()), uri, "RDF/XML");
		} catch (RuntimeException e) {
			return Response.of(400, "text/plain", "Unreadable RDF/XML: " + e.getMessage());
		}
		if (!incoming.containsResource(incoming.getResource(uri))) {
			return Response.of(400, "text/plain", "The body does not describe " + uri);
		}
		synchronized (artifact) {
			String ifMatch = r.header("If-Match");
			// If-Match is compared as one exact string, so "*" or a list of several ETags gets 412
			// in this stub, whereas HTTP counts "*" as matching any existing artifact and a list
			// as matching when any one of its ETags does.
			if (ifMatch != null && !ifMatch.equals(etag(artifact))) {
				return Response.of(412, "text/plain", "The artifact changed since " + ifMatch);
			}
			incoming.setNsPrefixes(artifact.model.getNsPrefixMap());
			artifact.model = incoming;
			artifact.version++;
			return rdf(artifact.model, RDF_XML).with("ETag", etag(artifact));
		}
	}

	private Response consumerKey(Request r) throws java.io.IOException {
		JsonNode body = new ObjectMapper().readTree(r.body());
		String secret = body.path("secret").asText(null);
		if (secret == null || secret.isEmpty()) {
			return Response.of(400, "application/json", "{\"error\":\"secret is required\"}");
		}
		String name = body.path("name").asText("");
		OAuth1Provider.Consumer consumer = oauth.requestConsumerKey(name, secret,
				Boolean.parseBoolean(body.path("trusted").asText("false")));
		return Response.of(200, "application/json",
				new ObjectMapper().createObjectNode().put("key", consumer.key()).toString());
	}

	/** The user signs in with Basic and so grants the request token; the consumer's callback gets the verifier. */
	private Response authorize(Request r) {
		Optional<String> user = basicUser(r);
		if (user.isEmpty()) {
			return challenge();
		}
		String token = r.param("oauth_token");
		return oauth.authorize(token, user.get()).map(t -> {
			if (t.callback() != null) {
				String sep = t.callback().contains("?") ? "&" : "?";
				return Response.empty(302).with("Location", t.callback() + sep + "oauth_token=" + enc(t.token())
						+ "&oauth_verifier=" + enc(t.verifier()));
			}
			return Response.of(200, "text/plain", "Access granted to " + token + " by " + user.get()
					+ ". Verification code: " + t.verifier());
		}).orElseGet(() -> Response.of(400, "text/plain", "Unknown request token " + token));
	}

	private Response approve(Request r) {
		if (basicUser(r).isEmpty()) {
			return challenge();
		}
		return oauth.approveConsumer(r.group("key")) ? Response.of(200, "text/plain", "approved")
				: Response.of(404, "text/plain", "Unknown consumer key");
	}

	private Response secured(Request r, java.util.function.Supplier<Response> action) {
		String authorization = String.valueOf(r.header("Authorization"));
		if (authorization.regionMatches(true, 0, "OAuth ", 0, 6)) {
			try {
				oauth.authenticate(r);
			} catch (Exception e) {
				return oauth.problem(e);
			}
			return action.get();
		}
		return basicUser(r).isPresent() ? action.get() : challenge();
	}

	private Optional<String> basicUser(Request r) {
		return r.basicCredentials().filter(c -> c[1].equals(users.get(c[0]))).map(c -> c[0]);
	}

	private Response challenge() {
		return Response.of(401, "text/plain", "Authentication required")
				.with("WWW-Authenticate", "Basic realm=\"" + oauth.realm() + "\"");
	}

	private Set<String> domains() {
		Set<String> result = new LinkedHashSet<>();
		providerList().forEach(p -> result.add(p.domain()));
		return result;
	}

	private java.util.List<Provider> providerList() {
		synchronized (providers) {
			return java.util.List.copyOf(providers.values());
		}
	}

	private Artifact existing(String uri) {
		Artifact artifact = artifacts.get(uri);
		if (artifact == null) {
			throw new IllegalArgumentException("No artifact " + uri);
		}
		return artifact;
	}

	private static String etag(Artifact artifact) {
		return "\"" + artifact.version + "\"";
	}

	private static String preview(Resource resource, String title) {
		StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><title>").append(esc(title))
				.append("</title></head><body><h1>").append(esc(title)).append("</h1><dl>");
		resource.listProperties().forEachRemaining(s -> html.append("<dt>").append(esc(s.getPredicate().getLocalName()))
				.append("</dt><dd>").append(esc(s.getObject().isLiteral() ? s.getString() : s.getObject().toString()))
				.append("</dd>"));
		return html.append("</dl></body></html>").toString();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static Model newModel() {
		Model m = ModelFactory.createDefaultModel();
		m.setNsPrefix("oslc", OSLC).setNsPrefix("dcterms", DCTerms.NS).setNsPrefix("rdf", RDF.uri);
		return m;
	}

	static Response rdf(Model model, String contentType) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		model.write(out, "RDF/XML-ABBREV");
		return new Response(200, (contentType == null ? RDF_XML : contentType) + "; charset=UTF-8", out.toByteArray(),
				new LinkedHashMap<>());
	}

	/**
	 * Starts a stand-alone server for tries: {@code OslcServer [port] [data.json]}, where data.json holds
	 * {"users":{"name":"password"}, "providers":[{"id","title","domain","artifacts":[{"id","title","type"}]}]}.
	 */
	public static void main(String[] args) throws Exception {
		OslcServer oslc = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		if (args.length > 1) {
			JsonNode data = new ObjectMapper().readTree(new File(args[1]));
			data.path("users").properties().forEach(e -> oslc.addUser(e.getKey(), e.getValue().asText()));
			for (JsonNode p : data.path("providers")) {
				oslc.addProvider(p.path("id").asText(), p.path("title").asText(), p.path("domain").asText());
				for (JsonNode a : p.path("artifacts")) {
					oslc.addArtifact(p.path("id").asText(), a.path("id").asText(), a.path("title").asText(),
							a.path("type").asText());
				}
			}
		}
		System.out.println("OSLC stand-in: " + oslc.rootServicesUrl());
	}
}
