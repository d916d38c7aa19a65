// Stand-in for a Polarion friend server: its REST API (Bearer PAT) over work items that its OSLC part also serves.
package fr.brarivan.perseus.friends.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.brarivan.perseus.friends.stub.StubHttp.Part;
import fr.brarivan.perseus.friends.stub.StubHttp.Request;
import fr.brarivan.perseus.friends.stub.StubHttp.Response;
import fr.brarivan.perseus.friends.stub.StubHttp.Router;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.jena.vocabulary.DCTerms;

/**
 * The REST part answers under {@code /polarion/rest/v1} with a personal access token as Bearer: projects, work items
 * (create, read, patch title and description), their attachments (multipart create and update) and their linked work
 * items (create, list, delete by role and target). Work items are the artifacts of the OSLC part, which answers under
 * {@code /polarion/oslc} ({@code services/projects/{project}/workitems/{id}}), so both views show the same data.
 */
public class PolarionServer implements AutoCloseable {

	public static final String REQUIREMENT = "http://open-services.net/ns/rm#Requirement";

	public record WorkItemAttachment(String id, String fileName, String title, String mimeType, byte[] data) {
	}

	public record LinkedWorkItem(String role, String targetProject, String targetId) {
	}

	private final ObjectMapper json = new ObjectMapper();

	private final OslcServer oslc = new OslcServer("/polarion/oslc", "services/projects", "workitems");

	private final Map<String, String> pats = new ConcurrentHashMap<>();

	private final Map<String, String> projects = Collections.synchronizedMap(new LinkedHashMap<>());

	private final Map<String, List<WorkItemAttachment>> attachments = new ConcurrentHashMap<>();

	private final Map<String, List<LinkedWorkItem>> linked = new ConcurrentHashMap<>();

	private final AtomicInteger ids = new AtomicInteger();

	private StubHttp.Server server;

	/** Starts the stand-in on 127.0.0.1 (port 0 = any free port). */
	public static PolarionServer start(int port) throws java.io.IOException {
		PolarionServer polarion = new PolarionServer();
		polarion.server = StubHttp.start(port);
		polarion.oslc.mount(polarion.server.router(), polarion.server.baseUrl());
		polarion.mount(polarion.server.router());
		return polarion;
	}

	private void mount(Router router) {
		String wi = "/polarion/rest/v1/projects/(?<p>[^/]+)/workitems/(?<wi>[^/]+)";
		router.add("GET", "/polarion/rest/v1/projects", r -> secured(r, () -> listProjects()));
		router.add("GET", "/polarion/rest/v1/projects/(?<p>[^/]+)/workitems", r -> secured(r, () -> listWorkItems(r)));
		router.add("POST", "/polarion/rest/v1/projects/(?<p>[^/]+)/workitems", r -> secured(r, () -> createWorkItems(r)));
		router.add("GET", wi, r -> secured(r, () -> withWorkItem(r, () -> data(workItem(r.group("p"), r.group("wi"))))));
		router.add("PATCH", wi, r -> secured(r, () -> withWorkItem(r, () -> patchWorkItem(r))));
		router.add("GET", wi + "/attachments", r -> secured(r, () -> withWorkItem(r, () -> listAttachments(r))));
		router.add("POST", wi + "/attachments", r -> secured(r, () -> withWorkItem(r, () -> createAttachments(r))));
		router.add("PATCH", wi + "/attachments/(?<att>[^/]+)", r -> secured(r, () -> withWorkItem(r, () -> patchAttachment(r))));
		router.add("GET", wi + "/linkedworkitems", r -> secured(r, () -> withWorkItem(r, () -> listLinked(r))));
		router.add("POST", wi + "/linkedworkitems", r -> secured(r, () -> withWorkItem(r, () -> createLinked(r))));
		router.add("DELETE", wi + "/linkedworkitems/(?<role>[^/]+)/(?<tp>[^/]+)/(?<tw>[^/]+)",
				r -> secured(r, () -> withWorkItem(r, () -> deleteLinked(r))));
	}

	// ---- Java API -----------------------------------------------------------------------------------------------

	public String baseUrl() {
		return server.baseUrl();
	}

	/** The OSLC part (rootservices, OAuth, catalog); users added there may also sign in with Basic. */
	public OslcServer oslc() {
		return oslc;
	}

	public String rootServicesUrl() {
		return oslc.rootServicesUrl();
	}

	/** A personal access token of {@code user}. */
	public void addPat(String user, String token) {
		pats.put(token, user);
	}

	public String addProject(String id, String title) {
		projects.put(id, title);
		return oslc.addProvider(id, title, "http://open-services.net/ns/rm#");
	}

	/** Creates a work item and gives its id. */
	public String addWorkItem(String project, String type, String title) {
		if (!projects.containsKey(project)) {
			throw new IllegalArgumentException("Unknown project " + project);
		}
		String id = "WI-" + ids.incrementAndGet();
		String uri = oslc.addArtifact(project, id, title, REQUIREMENT);
		oslc.setLiteral(uri, DCTerms.type.getURI(), type);
		return id;
	}

	public String workItemUrl(String project, String id) {
		return oslc.artifactUrl(project, id);
	}

	public Optional<String> title(String project, String id) {
		return oslc.literal(workItemUrl(project, id), DCTerms.title.getURI());
	}

	public Optional<String> description(String project, String id) {
		return oslc.literal(workItemUrl(project, id), DCTerms.description.getURI());
	}

	public List<WorkItemAttachment> attachments(String project, String id) {
		return List.copyOf(attachments.getOrDefault(project + "/" + id, List.of()));
	}

	public List<LinkedWorkItem> linkedWorkItems(String project, String id) {
		return List.copyOf(linked.getOrDefault(project + "/" + id, List.of()));
	}

	@Override
	public void close() {
		server.close();
	}

	// ---- HTTP ---------------------------------------------------------------------------------------------------

	@FunctionalInterface
	private interface Action {
		Response run() throws Exception;
	}

	/**
	 * Any token registered through addPat is accepted for every route and project, whereas the
	 * real server also applies the user's permissions to each request.
	 */
	private Response secured(Request r, Action action) throws Exception {
		String auth = String.valueOf(r.header("Authorization"));
		if (!auth.regionMatches(true, 0, "Bearer ", 0, 7) || !pats.containsKey(auth.substring(7).trim())) {
			return error(401, "Unauthorized", "A valid personal access token is required.");
		}
		return action.run();
	}

	private Response withWorkItem(Request r, Action action) throws Exception {
		return oslc.hasArtifact(r.group("p"), r.group("wi")) ? action.run()
				: error(404, "Not Found", "No work item " + r.group("p") + "/" + r.group("wi"));
	}

	private Response listProjects() {
		ArrayNode data = json.createArrayNode();
		synchronized (projects) {
			projects.forEach((id, title) -> data.addObject().put("type", "projects").put("id", id).putObject("attributes")
					.put("id", id).put("name", title));
		}
		return data(data);
	}

	private Response listWorkItems(Request r) {
		String project = r.group("p");
		if (!projects.containsKey(project)) {
			return error(404, "Not Found", "No project " + project);
		}
		ArrayNode data = json.createArrayNode();
		// Every work item of the project is returned in one response and query parameters are
		// ignored, whereas the real REST API pages its lists and honours page and field
		// parameters.
		for (int i = 1; i <= ids.get(); i++) {
			if (oslc.hasArtifact(project, "WI-" + i)) {
				data.add(workItem(project, "WI-" + i));
			}
		}
		return data(data);
	}

	private Response createWorkItems(Request r) throws Exception {
		String project = r.group("p");
		if (!projects.containsKey(project)) {
			return error(404, "Not Found", "No project " + project);
		}
		ArrayNode created = json.createArrayNode();
		for (JsonNode item : json.readTree(r.body()).path("data")) {
			JsonNode attributes = item.path("attributes");
			if (!"workitems".equals(item.path("type").asText()) || attributes.path("title").isMissingNode()) {
				return error(400, "Bad Request", "Each entry needs type 'workitems' and a title.");
			}
			// Only the type and title of each entry are kept. Other attributes, such as a
			// description, are dropped, although the real API sets them when it creates the item.
			String id = addWorkItem(project, attributes.path("type").asText(""), attributes.path("title").asText());
			created.addObject().put("type", "workitems").put("id", project + "/" + id);
		}
		return created(created);
	}

	private Response patchWorkItem(Request r) throws Exception {
		JsonNode data = json.readTree(r.body()).path("data");
		String qualified = r.group("p") + "/" + r.group("wi");
		if (!qualified.equals(data.path("id").asText())) {
			return error(400, "Bad Request", "The id must be " + qualified);
		}
		String uri = workItemUrl(r.group("p"), r.group("wi"));
		JsonNode attributes = data.path("attributes");
		if (attributes.has("title")) {
			oslc.setLiteral(uri, DCTerms.title.getURI(), attributes.path("title").asText());
		}
		if (attributes.has("description")) {
			// Only the description value is stored. The type sent with it is ignored, and reads
			// always report text/html, whereas the real API keeps the type that was given.
			oslc.setLiteral(uri, DCTerms.description.getURI(), attributes.path("description").path("value").asText());
		}
		return Response.empty(204);
	}

	private Response listAttachments(Request r) {
		String key = r.group("p") + "/" + r.group("wi");
		ArrayNode data = json.createArrayNode();
		attachments.getOrDefault(key, List.of()).forEach(a -> data.addObject().put("type", "workitem_attachments")
				.put("id", key + "/" + a.id()).putObject("attributes").put("id", a.id()).put("fileName", a.fileName())
				.put("title", a.title()));
		return data(data);
	}

	/** Each data entry is paired, by its "lid", with the next file part of that name. */
	private Response createAttachments(Request r) throws Exception {
		String key = r.group("p") + "/" + r.group("wi");
		List<Part> parts = StubHttp.multipart(r);
		JsonNode resource = parts.stream().filter(p -> "resource".equals(p.name())).findFirst()
				.map(p -> read(p.text())).orElse(null);
		if (resource == null) {
			return error(400, "Bad Request", "The resource part is missing.");
		}
		Iterator<Part> files = new ArrayList<>(parts).iterator();
		ArrayNode created = json.createArrayNode();
		for (JsonNode entry : resource.path("data")) {
			String lid = entry.path("lid").asText();
			Part file = null;
			while (files.hasNext() && file == null) {
				Part candidate = files.next();
				file = lid.equals(candidate.name()) ? candidate : null;
			}
			if (file == null) {
				return error(400, "Bad Request", "No file part for lid '" + lid + "'.");
			}
			JsonNode attributes = entry.path("attributes");
			String id = "ATT-" + ids.incrementAndGet();
			attachments.computeIfAbsent(key, k -> Collections.synchronizedList(new ArrayList<>()))
					.add(new WorkItemAttachment(id, attributes.path("fileName").asText(file.fileName()),
							attributes.path("title").asText(""), file.contentType(), file.data()));
			created.addObject().put("type", "workitem_attachments").put("id", key + "/" + id);
		}
		return created(created);
	}

	private Response patchAttachment(Request r) {
		String key = r.group("p") + "/" + r.group("wi");
		List<WorkItemAttachment> list = attachments.getOrDefault(key, List.of());
		synchronized (list) {
			for (int i = 0; i < list.size(); i++) {
				WorkItemAttachment a = list.get(i);
				if (a.id().equals(r.group("att"))) {
					List<Part> parts = StubHttp.multipart(r);
					JsonNode data = parts.stream().filter(p -> "resource".equals(p.name())).findFirst()
							.map(p -> read(p.text()).path("data")).orElse(json.missingNode());
					Optional<Part> content = parts.stream().filter(p -> "content".equals(p.name())).findFirst();
					list.set(i, new WorkItemAttachment(a.id(),
							content.map(Part::fileName).orElse(a.fileName()),
							data.path("attributes").path("title").asText(a.title()),
							content.map(Part::contentType).orElse(a.mimeType()),
							content.map(Part::data).orElse(a.data())));
					return Response.empty(204);
				}
			}
		}
		return error(404, "Not Found", "No attachment " + r.group("att"));
	}

	private Response listLinked(Request r) {
		String key = r.group("p") + "/" + r.group("wi");
		ArrayNode data = json.createArrayNode();
		linked.getOrDefault(key, List.of()).forEach(l -> {
			ObjectNode n = data.addObject().put("type", "linkedworkitems").put("id", linkId(key, l));
			n.putObject("attributes").put("role", l.role());
			n.putObject("relationships").putObject("workItem").putObject("data").put("type", "workitems")
					.put("id", l.targetProject() + "/" + l.targetId());
		});
		return data(data);
	}

	private Response createLinked(Request r) throws Exception {
		String key = r.group("p") + "/" + r.group("wi");
		ArrayNode created = json.createArrayNode();
		for (JsonNode entry : json.readTree(r.body()).path("data")) {
			String role = entry.path("attributes").path("role").asText(null);
			String[] target = entry.path("relationships").path("workItem").path("data").path("id").asText("").split("/");
			if (role == null || target.length != 2 || !oslc.hasArtifact(target[0], target[1])) {
				return error(400, "Bad Request", "A role and an existing target work item are required.");
			}
			LinkedWorkItem link = new LinkedWorkItem(role, target[0], target[1]);
			List<LinkedWorkItem> list = linked.computeIfAbsent(key, k -> Collections.synchronizedList(new ArrayList<>()));
			if (list.contains(link)) {
				return error(409, "Conflict", "The link already exists.");
			}
			list.add(link);
			created.addObject().put("type", "linkedworkitems").put("id", linkId(key, link));
		}
		return created(created);
	}

	private Response deleteLinked(Request r) {
		LinkedWorkItem link = new LinkedWorkItem(r.group("role"), r.group("tp"), r.group("tw"));
		List<LinkedWorkItem> list = linked.getOrDefault(r.group("p") + "/" + r.group("wi"), List.of());
		return list.remove(link) ? Response.empty(204) : error(404, "Not Found", "No such linked work item.");
	}

	private ObjectNode workItem(String project, String id) {
		String uri = workItemUrl(project, id);
		ObjectNode n = json.createObjectNode().put("type", "workitems").put("id", project + "/" + id);
		ObjectNode attributes = n.putObject("attributes").put("id", id)
				.put("type", oslc.literal(uri, DCTerms.type.getURI()).orElse(""))
				.put("title", oslc.literal(uri, DCTerms.title.getURI()).orElse(""));
		oslc.literal(uri, DCTerms.description.getURI()).ifPresent(
				d -> attributes.putObject("description").put("type", "text/html").put("value", d));
		return n;
	}

	private static String linkId(String source, LinkedWorkItem l) {
		return source + "/" + l.role() + "/" + l.targetProject() + "/" + l.targetId();
	}

	private JsonNode read(String text) {
		try {
			return json.readTree(text);
		} catch (java.io.IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private Response data(JsonNode data) {
		ObjectNode body = json.createObjectNode();
		body.set("data", data);
		return Response.of(200, "application/json", body.toString());
	}

	private Response created(ArrayNode data) {
		ObjectNode body = json.createObjectNode();
		body.set("data", data);
		return Response.of(201, "application/json", body.toString());
	}

	private Response error(int status, String title, String detail) {
		ObjectNode body = json.createObjectNode();
		body.putArray("errors").addObject().put("status", String.valueOf(status)).put("title", title).put("detail", detail);
		return Response.of(status, "application/json", body.toString());
	}

	/**
	 * Starts the stand-in for tries: {@code PolarionServer [port] [data.json]}, where data.json holds
	 * {"users":{"name":"password"}, "pats":{"token":"user"}, "projects":[{"id","title","workItems":[{"type","title"}]}]}.
	 */
	public static void main(String[] args) throws Exception {
		PolarionServer polarion = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		if (args.length > 1) {
			JsonNode data = new ObjectMapper().readTree(new File(args[1]));
			data.path("users").properties().forEach(e -> polarion.oslc().addUser(e.getKey(), e.getValue().asText()));
			data.path("pats").properties().forEach(e -> polarion.addPat(e.getValue().asText(), e.getKey()));
			for (JsonNode p : data.path("projects")) {
				polarion.addProject(p.path("id").asText(), p.path("title").asText());
				p.path("workItems").forEach(w -> polarion.addWorkItem(p.path("id").asText(), w.path("type").asText(),
						w.path("title").asText()));
			}
		}
		System.out.println("Polarion stand-in: " + polarion.baseUrl() + "/polarion/rest/v1, " + polarion.rootServicesUrl());
	}
}
