package fr.brarivan.perseus.server.app;

import com.fasterxml.jackson.databind.JsonNode;

import fr.brarivan.ocp.OcpTests;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

/**
 * Makes published models through the server's entries, as its modelling client does: registers a small metamodel,
 * creates a model and publishes content through a transaction, then waits for the publication job to end.
 * <p>
 * The metamodel {@link #registerMetamodel()} registers, under the local prefix {@code t}: a data type {@code String}
 * and a metaclass {@code Thing} with an attribute {@code label} ({@code t:String}) and a containment reference
 * {@code parts} ({@code t:Thing:parts}, many). {@link #thing(String, String, String...)} writes a {@code Thing} in the
 * publication format.
 */
public record PerseusModels(PerseusHttp http) {

	/** Registers a new metamodel (own namespace URI) and answers its hash. */
	public String registerMetamodel() throws Exception {
		String uri = "http://test.example/" + OcpTests.unique("mm");
		String data = """
				{"mappings": {"t": {"nsURI": "%s"}}, "metamodels": [{"name": "Tiny", "uri": "%1$s", "nsPrefix": "tiny", "classifiers": {
				  "String": {"kind": "datatype", "serializable": true},
				  "Thing": {"kind": "class", "structuralFeatures": {
				    "label": {"kind": "attribute", "type": "t:String", "lowerBound": 0, "upperBound": 1},
				    "parts": {"kind": "reference", "type": "t:Thing", "containment": true, "many": true, "upperBound": -1}}}}}]}
				""".formatted(uri);
		JsonNode payload = this.mutation("registerMetamodels", "RegisterMetamodelsSuccessPayload { message }", Map.of("data", data));
		if (!payload.path("__typename").asText().equals("RegisterMetamodelsSuccessPayload")) {
			throw new IllegalStateException(payload.toString());
		}
		for (JsonNode metamodel : this.http.graphql("{ viewer { metamodels { uri hash } } }").at("/data/viewer/metamodels")) {
			if (metamodel.path("uri").asText().equals(uri)) {
				return metamodel.path("hash").asText();
			}
		}
		throw new IllegalStateException("metamodel " + uri + " not listed");
	}

	/** Creates an empty model in the project and answers its id. */
	public long createModel(String projectId, String name) throws Exception {
		JsonNode payload = this.mutation("createModel", "CreateModelSuccessPayload { modelId }", Map.of("projectId", projectId, "name", name));
		if (!payload.has("modelId")) {
			throw new IllegalStateException(payload.toString());
		}
		return payload.path("modelId").asLong();
	}

	/** A {@code Thing} of the metamodel, with its label and the given children in {@code parts}. */
	public static String thing(String uid, String name, String... parts) {
		return """
				{"uid": "%s", "name": "%s", "metaclass": "t:Thing", "props": {"label": "%2$s"}, "contains": {"t:Thing:parts": [%s]}}
				""".formatted(uid, name, String.join(",", parts));
	}

	/** The publication of a model (update of the model's content), in the format the transaction takes. */
	public static String update(String projectId, String metamodelHash, long modelId, String name, String... roots) {
		return """
				{"projectId": "%s", "kind": "UPDATE", "mappings": {"t": "%s"}, "commitMessage": "publication of %s",
				 "modelDTO": {"id": %d, "name": "%3$s", "description": "test model", "roots": [%s]}}
				""".formatted(projectId, metamodelHash, name, modelId, String.join(",", roots));
	}

	/** Opens a publish transaction and answers its id. */
	public String openTransaction(String label) throws Exception {
		JsonNode payload = this.mutation("openTransaction", "OpenTransactionSuccessPayload { transactionId }", Map.of("type", "publish", "label", label));
		if (!payload.has("transactionId")) {
			throw new IllegalStateException(payload.toString());
		}
		return payload.path("transactionId").asText();
	}

	/** Writes the content, gzipped, as the multipart {@code file} of POST /api/transaction/{transactionId}. */
	public HttpResponse<String> writeTransaction(String transactionId, String content) throws Exception {
		ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gzipped)) {
			out.write(content.getBytes(StandardCharsets.UTF_8));
		}
		String boundary = "----" + UUID.randomUUID();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"model.json.gz\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(gzipped.toByteArray());
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return this.http.send(this.http.request("/api/transaction/" + transactionId).header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
	}

	/** Closes the transaction and answers the close payload (with the publication's job id). */
	public JsonNode closeTransaction(String transactionId) throws Exception {
		return this.mutation("closeTransaction", "CloseTransactionSuccessPayload { jobId message }", Map.of("transactionId", transactionId));
	}

	/** Reads the job until it is done (at most 30 s) and answers it. */
	public JsonNode awaitJob(String jobId) throws Exception {
		for (int i = 0; i < 300; i++) {
			JsonNode job = this.http.graphql("query job($uid: String) { viewer { job(uid: $uid) { uid type label status startedAt finishedAt result { outcome message } } } }",
					Map.of("uid", jobId)).at("/data/viewer/job");
			if ("DONE".equals(job.path("status").asText())) {
				return job;
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("job " + jobId + " not done");
	}

	/** Publishes the content through a transaction (open, write, close) and answers the ended job. */
	public JsonNode publish(String content) throws Exception {
		String transactionId = this.openTransaction("publication");
		HttpResponse<String> written = this.writeTransaction(transactionId, content);
		if (written.statusCode() != 200) {
			throw new IllegalStateException(written.body());
		}
		JsonNode closed = this.closeTransaction(transactionId);
		if (!closed.has("jobId")) {
			throw new IllegalStateException(closed.toString());
		}
		return this.awaitJob(closed.path("jobId").asText());
	}

	/**
	 * Registers a metamodel, creates a model in the project and publishes in it a root {@code Thing} "Root" (uid
	 * {@code root}) holding a {@code Thing} "Part" (uid {@code part}); answers the model id once the job succeeded.
	 */
	public long publishedModel(String projectId, String name) throws Exception {
		String hash = this.registerMetamodel();
		long modelId = this.createModel(projectId, name);
		JsonNode job = this.publish(update(projectId, hash, modelId, name, thing("root", "Root", thing("part", "Part"))));
		if (!"SUCCESS".equals(job.at("/result/outcome").asText())) {
			throw new IllegalStateException(job.toString());
		}
		return modelId;
	}

	/** Runs the mutation with the input (a new id added) and answers its payload, with its {@code __typename}. */
	public JsonNode mutation(String field, String selection, Map<String, Object> input) throws Exception {
		Map<String, Object> withId = new java.util.HashMap<>(input);
		withId.put("id", UUID.randomUUID().toString());
		String type = Character.toUpperCase(field.charAt(0)) + field.substring(1) + "Input!";
		JsonNode json = this.http.graphql("mutation m($input: " + type + ") { " + field + "(input: $input) { __typename ... on ErrorPayload { message } ... on " + selection + " } }",
				Map.of("input", withId));
		JsonNode payload = json.at("/data/" + field);
		if (payload.isMissingNode() || payload.isNull()) {
			throw new IllegalStateException(json.toString());
		}
		return payload;
	}
}
