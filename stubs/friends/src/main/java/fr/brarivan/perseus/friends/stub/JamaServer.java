// Stand-in for a Jama friend server's REST API (token, projects, items, item types, links, activities, attachments).
package fr.brarivan.perseus.friends.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.brarivan.perseus.friends.stub.StubHttp.Request;
import fr.brarivan.perseus.friends.stub.StubHttp.Response;
import fr.brarivan.perseus.friends.stub.StubHttp.Router;

import java.io.File;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Serves the REST calls the Jama client makes: {@code POST /rest/oauth/token} (client credentials given with Basic
 * key:secret, answers a bearer token) and, behind that bearer token, {@code /rest/v1/projects}, {@code /items},
 * {@code /items/{id}} (with the item type under "linked"), item links, {@code /itemtypes}, {@code /activities} and
 * attachments. Lists are paged with startAt/maxResults and wrapped in {"meta":{"pageInfo":...},"data":[...]}.
 * Adding or deleting a link records a "URL added"/"URL deleted" activity, newest first.
 */
public class JamaServer implements AutoCloseable {

	/** Dates as the activities carry them, e.g. 2024-01-05T10:15:30.000+0000. */
	public static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
			.withZone(ZoneOffset.UTC);

	private static final long TOKEN_SECONDS = 3600;

	public record Project(int id, String projectKey, String name, boolean isFolder) {
	}

	public record ItemType(int id, String typeKey, String display, String image) {
	}

	public record Item(int id, int project, int itemType, String name) {
	}

	public record Link(int id, int item, String url, String description) {
	}

	public record Activity(int id, Instant date, int project, int item, String eventType, String objectType,
			String action, String details) {
	}

	public record Attachment(int id, int project, String name, String fileName, String mimeType, byte[] data) {
	}

	private record ApiClient(String user, String secret) {
	}

	private record Token(String user, Instant expires) {
	}

	private final ObjectMapper json = new ObjectMapper();

	private final AtomicInteger ids = new AtomicInteger(1000);

	private final Map<String, ApiClient> clients = new ConcurrentHashMap<>();

	private final Map<String, Token> tokens = new ConcurrentHashMap<>();

	private final Map<Integer, Project> projects = new ConcurrentHashMap<>();

	private final Map<Integer, ItemType> itemTypes = new ConcurrentHashMap<>();

	private final Map<Integer, Item> items = new ConcurrentHashMap<>();

	private final List<Link> links = new CopyOnWriteArrayList<>();

	private final List<Activity> activities = new CopyOnWriteArrayList<>();

	private final Map<Integer, Attachment> attachments = new ConcurrentHashMap<>();

	private final Map<Integer, Set<Integer>> itemAttachments = new ConcurrentHashMap<>();

	private final Clock clock;

	private StubHttp.Server server;

	public JamaServer(Clock clock) {
		this.clock = clock;
	}

	/** Starts the stand-in on 127.0.0.1 (port 0 = any free port). */
	public static JamaServer start(int port) throws java.io.IOException {
		JamaServer jama = new JamaServer(Clock.systemUTC());
		jama.server = StubHttp.start(port);
		jama.mount(jama.server.router());
		return jama;
	}

	private void mount(Router router) {
		String v1 = "/rest/v1";
		router.add("POST", "/rest/oauth/token", this::token);
		router.add("GET", v1 + "/projects", r -> secured(r, () -> page(r, projects.values().stream()
				.sorted(Comparator.comparingInt(Project::id)).map(this::json))));
		router.add("GET", v1 + "/items", r -> secured(r, () -> page(r, items.values().stream()
				.filter(i -> r.param("project") == null || String.valueOf(i.project()).equals(r.param("project")))
				.sorted(Comparator.comparingInt(Item::id)).map(this::json))));
		router.add("GET", v1 + "/items/(?<id>\\d+)", r -> secured(r, () -> item(r)));
		router.add("GET", v1 + "/items/(?<id>\\d+)/links", r -> secured(r, () -> withItem(r, item -> page(r,
				links.stream().filter(l -> l.item() == item.id()).map(this::json)))));
		router.add("POST", v1 + "/items/(?<id>\\d+)/links", r -> secured(r, () -> withItem(r, item -> addLink(item, r))));
		router.add("DELETE", v1 + "/items/(?<id>\\d+)/links/(?<link>\\d+)",
				r -> secured(r, () -> withItem(r, item -> deleteLink(item, Integer.parseInt(r.group("link"))))));
		router.add("GET", v1 + "/itemtypes", r -> secured(r, () -> page(r, itemTypes.values().stream()
				.sorted(Comparator.comparingInt(ItemType::id)).map(this::json))));
		router.add("GET", v1 + "/activities", r -> secured(r, () -> page(r, activities(r))));
		router.add("POST", v1 + "/projects/(?<id>\\d+)/attachments", r -> secured(r, () -> createAttachment(r)));
		router.add("PUT", v1 + "/attachments/(?<id>\\d+)/file", r -> secured(r, () -> uploadFile(r)));
		router.add("GET", v1 + "/items/(?<id>\\d+)/attachments", r -> secured(r, () -> withItem(r, item -> page(r,
				itemAttachments.getOrDefault(item.id(), Set.of()).stream().map(id -> json.createObjectNode().put("id", id))))));
		router.add("POST", v1 + "/items/(?<id>\\d+)/attachments", r -> secured(r, () -> withItem(r, item -> attach(item, r))));
		router.add("DELETE", v1 + "/items/(?<id>\\d+)/attachments/(?<att>\\d+)", r -> secured(r, () -> withItem(r,
				item -> detach(item, Integer.parseInt(r.group("att"))))));
	}

	// ---- Java API -----------------------------------------------------------------------------------------------

	public String baseUrl() {
		return server.baseUrl();
	}

	/** The REST base a Jama friend is registered with (its root services URI). */
	public String restUrl() {
		return baseUrl() + "/rest/v1";
	}

	/** An API key (client id and secret) of {@code user}, to be traded for bearer tokens. */
	public void addApiClient(String user, String clientId, String secret) {
		clients.put(clientId, new ApiClient(user, secret));
	}

	public int addProject(String projectKey, String name, boolean isFolder) {
		Project p = new Project(ids.incrementAndGet(), projectKey, name, isFolder);
		projects.put(p.id(), p);
		return p.id();
	}

	public int addItemType(String typeKey, String display, String image) {
		ItemType t = new ItemType(ids.incrementAndGet(), typeKey, display, image);
		itemTypes.put(t.id(), t);
		return t.id();
	}

	public int addItem(int project, int itemType, String name) {
		if (!projects.containsKey(project) || !itemTypes.containsKey(itemType)) {
			throw new IllegalArgumentException("Unknown project or item type");
		}
		Item i = new Item(ids.incrementAndGet(), project, itemType, name);
		items.put(i.id(), i);
		return i.id();
	}

	/** Adds a link as a user of the Jama server would, recording its activity. */
	public int addLink(int item, String url, String description) {
		Item i = Objects.requireNonNull(items.get(item), "Unknown item");
		Link link = new Link(ids.incrementAndGet(), item, url, description);
		links.add(link);
		record(i, "URL added", url);
		return link.id();
	}

	/** Deletes a link as a user of the Jama server would, recording its activity. */
	public void deleteLink(int linkId) {
		Link link = links.stream().filter(l -> l.id() == linkId).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("Unknown link"));
		deleteLink(items.get(link.item()), linkId);
	}

	public List<Link> links(int item) {
		return links.stream().filter(l -> l.item() == item).toList();
	}

	public List<Activity> activities() {
		return List.copyOf(activities);
	}

	public Optional<Attachment> attachment(int id) {
		return Optional.ofNullable(attachments.get(id));
	}

	public Set<Integer> itemAttachments(int item) {
		return Set.copyOf(itemAttachments.getOrDefault(item, Set.of()));
	}

	@Override
	public void close() {
		server.close();
	}

	// ---- HTTP ---------------------------------------------------------------------------------------------------

	private Response token(Request r) {
		Optional<String> user = r.basicCredentials().filter(c -> clients.containsKey(c[0])
				&& clients.get(c[0]).secret().equals(c[1])).map(c -> clients.get(c[0]).user());
		if (user.isEmpty()) {
			return Response.of(401, "application/json", "{\"error\":\"invalid_client\"}");
		}
		if (!"client_credentials".equals(StubHttp.parseForm(r.text()).getOrDefault("grant_type", List.of("")).get(0))) {
			return Response.of(400, "application/json", "{\"error\":\"unsupported_grant_type\"}");
		}
		String token = UUID.randomUUID().toString();
		tokens.put(token, new Token(user.get(), clock.instant().plusSeconds(TOKEN_SECONDS)));
		return Response.of(200, "application/json", json.createObjectNode().put("access_token", token)
				.put("token_type", "bearer").put("expires_in", TOKEN_SECONDS).toString());
	}

	/**
	 * Only checks that the bearer token is known and not yet expired; the user kept with the token
	 * is never read, so any valid token can see and change every project, item, link and
	 * attachment, unlike a real Jama server, which limits each user to what their permissions
	 * allow.
	 */
	private Response secured(Request r, ThrowingSupplier action) throws Exception {
		String auth = String.valueOf(r.header("Authorization"));
		Token token = auth.regionMatches(true, 0, "Bearer ", 0, 7) ? tokens.get(auth.substring(7).trim()) : null;
		if (token == null || token.expires().isBefore(clock.instant())) {
			return error(401, "Unauthorized");
		}
		return action.get();
	}

	@FunctionalInterface
	private interface ThrowingSupplier {
		Response get() throws Exception;
	}

	@FunctionalInterface
	private interface ItemAction {
		Response apply(Item item) throws Exception;
	}

	private Response withItem(Request r, ItemAction action) throws Exception {
		Item item = items.get(Integer.parseInt(r.group("id")));
		return item == null ? error(404, "Item not found") : action.apply(item);
	}

	private Response item(Request r) throws Exception {
		return withItem(r, item -> {
			ObjectNode body = envelope(200);
			body.set("data", json(item));
			if (String.valueOf(r.param("include")).contains("data.itemType")) {
				ItemType type = itemTypes.get(item.itemType());
				body.putObject("linked").putObject("itemtypes").set(String.valueOf(type.id()), json(type));
			}
			return ok(body);
		});
	}

	private Response addLink(Item item, Request r) throws Exception {
		JsonNode body = json.readTree(r.body());
		String url = body.path("url").asText(null);
		if (url == null) {
			return error(400, "url is required");
		}
		int id = addLink(item.id(), url, body.path("description").asText(""));
		ObjectNode answer = envelope(201);
		((ObjectNode) answer.get("meta")).put("id", id).put("location", restUrl() + "/items/" + item.id() + "/links/" + id);
		return Response.of(201, "application/json", answer.toString());
	}

	private Response deleteLink(Item item, int linkId) {
		Optional<Link> link = links.stream().filter(l -> l.id() == linkId && l.item() == item.id()).findFirst();
		if (link.isEmpty()) {
			return error(404, "Link not found");
		}
		links.remove(link.get());
		record(item, "URL deleted", link.get().url());
		return ok(envelope(200));
	}

	private Stream<JsonNode> activities(Request r) {
		Instant from = r.param("date") == null ? Instant.MIN : Instant.from(DATE.parse(r.param("date")));
		Predicate<Activity> filter = a -> !a.date().isBefore(from)
				&& (r.param("project") == null || String.valueOf(a.project()).equals(r.param("project")))
				&& (r.param("eventType") == null || r.param("eventType").equals(a.eventType()))
				&& (r.param("objectType") == null || r.param("objectType").equals(a.objectType()));
		return activities.stream().filter(filter)
				.sorted(Comparator.comparing(Activity::date).thenComparingInt(Activity::id).reversed()).map(a -> json
						.createObjectNode().put("id", a.id()).put("date", DATE.format(a.date())).put("item", a.item())
						.put("action", a.action()).put("details", a.details()));
	}

	private Response createAttachment(Request r) throws Exception {
		int project = Integer.parseInt(r.group("id"));
		if (!projects.containsKey(project)) {
			return error(404, "Project not found");
		}
		String name = json.readTree(r.body()).path("fields").path("name").asText(null);
		if (name == null) {
			return error(400, "fields.name is required");
		}
		Attachment a = new Attachment(ids.incrementAndGet(), project, name, null, null, null);
		attachments.put(a.id(), a);
		ObjectNode answer = envelope(201);
		((ObjectNode) answer.get("meta")).put("id", a.id());
		return Response.of(201, "application/json", answer.toString());
	}

	private Response uploadFile(Request r) {
		Attachment a = attachments.get(Integer.parseInt(r.group("id")));
		if (a == null) {
			return error(404, "Attachment not found");
		}
		StubHttp.Part file = StubHttp.multipart(r).stream().filter(p -> "file".equals(p.name())).findFirst().orElse(null);
		if (file == null) {
			return error(400, "The file part is missing");
		}
		attachments.put(a.id(), new Attachment(a.id(), a.project(), a.name(), file.fileName(), file.contentType(), file.data()));
		return ok(envelope(200));
	}

	private Response attach(Item item, Request r) throws Exception {
		int attachment = json.readTree(r.body()).path("attachment").asInt(-1);
		if (!attachments.containsKey(attachment)) {
			return error(400, "Unknown attachment");
		}
		itemAttachments.computeIfAbsent(item.id(), k -> java.util.Collections.synchronizedSet(new LinkedHashSet<>()))
				.add(attachment);
		return Response.of(201, "application/json", envelope(201).toString());
	}

	private Response detach(Item item, int attachment) {
		Set<Integer> set = itemAttachments.get(item.id());
		if (set == null || !set.remove(attachment)) {
			return error(404, "The attachment is not attached to this item");
		}
		return ok(envelope(200));
	}

	private void record(Item item, String action, String url) {
		activities.add(new Activity(ids.incrementAndGet(), clock.instant(), item.project(), item.id(), "PUBLIC", "URL",
				action, url));
	}

	private Response page(Request r, Stream<? extends JsonNode> all) {
		List<JsonNode> list = new ArrayList<>(all.toList());
		int startAt = r.param("startAt") == null ? 0 : Integer.parseInt(r.param("startAt"));
		int max = Math.min(50, r.param("maxResults") == null ? 20 : Integer.parseInt(r.param("maxResults")));
		List<JsonNode> pageData = list.subList(Math.min(startAt, list.size()), Math.min(startAt + max, list.size()));
		ObjectNode body = envelope(200);
		((ObjectNode) body.get("meta")).putObject("pageInfo").put("startIndex", startAt)
				.put("resultCount", pageData.size()).put("totalResults", list.size());
		ArrayNode data = body.putArray("data");
		pageData.forEach(data::add);
		return ok(body);
	}

	private ObjectNode envelope(int status) {
		ObjectNode body = json.createObjectNode();
		body.putObject("meta").put("status", status == 201 ? "Created" : "OK");
		return body;
	}

	private Response ok(ObjectNode body) {
		return Response.of(200, "application/json", body.toString());
	}

	private Response error(int status, String message) {
		ObjectNode body = json.createObjectNode();
		body.putObject("meta").put("status", "Error").put("message", message);
		return Response.of(status, "application/json", body.toString());
	}

	private ObjectNode json(Project p) {
		ObjectNode n = json.createObjectNode().put("id", p.id()).put("projectKey", p.projectKey()).put("isFolder", p.isFolder());
		n.putObject("fields").put("name", p.name());
		return n;
	}

	private ObjectNode json(ItemType t) {
		return json.createObjectNode().put("id", t.id()).put("typeKey", t.typeKey()).put("display", t.display())
				.put("image", t.image());
	}

	private ObjectNode json(Item i) {
		ObjectNode n = json.createObjectNode().put("id", i.id()).put("project", i.project()).put("itemType", i.itemType());
		n.putObject("fields").put("name", i.name());
		return n;
	}

	private ObjectNode json(Link l) {
		return json.createObjectNode().put("id", l.id()).put("url", l.url()).put("description", l.description());
	}

	/**
	 * Starts the stand-in for tries: {@code JamaServer [port] [data.json]}, where data.json holds
	 * {"clients":[{"user","clientId","secret"}], "itemTypes":[{"typeKey","display","image"}],
	 * "projects":[{"projectKey","name","items":[{"typeKey","name"}]}]}.
	 */
	public static void main(String[] args) throws Exception {
		JamaServer jama = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		if (args.length > 1) {
			JsonNode data = new ObjectMapper().readTree(new File(args[1]));
			data.path("clients").forEach(c -> jama.addApiClient(c.path("user").asText(), c.path("clientId").asText(),
					c.path("secret").asText()));
			Map<String, Integer> types = new java.util.HashMap<>();
			data.path("itemTypes").forEach(t -> types.put(t.path("typeKey").asText(), jama.addItemType(
					t.path("typeKey").asText(), t.path("display").asText(), t.path("image").asText())));
			for (JsonNode p : data.path("projects")) {
				int project = jama.addProject(p.path("projectKey").asText(), p.path("name").asText(), false);
				p.path("items").forEach(i -> jama.addItem(project, types.get(i.path("typeKey").asText()), i.path("name").asText()));
			}
		}
		System.out.println("Jama stand-in: " + jama.restUrl());
	}
}
