/*
 * Sends work item, attachment and link requests to a Polarion REST API over HTTP. Each public
 * operation logs its intent and builds a URL under the API base derived from the friend's root
 * services URI. It fills a fixed JSON template with escaped values, sent either as plain JSON or
 * as a multipart body with a "resource" part and a file part, and hands the request to fetch.
 * fetch turns a 401 into AuthenticationRequired carrying a PAT challenge and any other non-2xx
 * status into IOException. Creating calls read the first entry of the response's "data" array and
 * return the last segment of its id. Logging reads the current Spring Security authentication
 * name, so calls need an authenticated context whenever info or debug logging is on.
 */
package fr.brarivan.perseus.server.polarion;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.jsonldjava.shaded.com.google.common.base.Charsets;

import fr.brarivan.perseus.server.common.auth.AuthenticationRequired;
import fr.brarivan.perseus.server.common.auth.FriendDescriptor;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IAttachmentData;
import fr.brarivan.perseus.server.oauth.boundedcontexts.OAuthFriend;
import fr.brarivan.perseus.server.polarion.domain.api.IPolarionClient;
import fr.brarivan.perseus.server.polarion.domain.api.PolarionAttachmentConfiguration;
import fr.brarivan.perseus.server.polarion.domain.auth.PATAuthenticationChallenge;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.Optional;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.util.HtmlUtils;
import org.springframework.web.util.UriUtils;

public class PolarionClient implements IPolarionClient {

	private static final Logger LOG = LoggerFactory.getLogger(PolarionClient.class); 

	/**
	 * Owned by this client: close() closes it, after which no request can be sent.
	 */
	private final CloseableHttpClient httpClient;

	private final OAuthFriend friend;

	private final String polarionAPIUrl;

	private final ObjectMapper objectMapper;
	
	/**
	 * Supplies the work item type used on creation and the link role used to create and delete
	 * links.
	 */
	private final PolarionAttachmentConfiguration configuration;

	/**
	 * @param client
	 *            The HTTP client used to send requests to the Polarion server.
	 * @param friend
	 *            The {@link OAuthFriend} which tracks the Polarion web server and grants access to
	 *            its content.
	 * @param objectMapper
	 *            The mapper used to read the JSON responses.
	 * @param configuration
	 *            The work item and link types to use.
	 */
	public PolarionClient(CloseableHttpClient client, OAuthFriend friend, ObjectMapper objectMapper, PolarionAttachmentConfiguration configuration) {
		this.httpClient = Objects.requireNonNull(client);
		this.friend = Objects.requireNonNull(friend);
		// Computed once here, so every request in this instance targets the same server.
		this.polarionAPIUrl = Objects.requireNonNull(PolarionUriUtils.getPolarionServerAPIUrl(friend.getRootServicesUri()));
		this.objectMapper = Objects.requireNonNull(objectMapper);
		this.configuration = Objects.requireNonNull(configuration);
	}

	@Override
	public void close() throws IOException {
		httpClient.close();
	}

	@Override
	public String createWorkItem(String polarionProjectId, String title) throws AuthenticationRequired, IOException {
		if (LOG.isInfoEnabled()) {
			LOG.info(String.format("%s - Create Work Item '%s' in Polarion project '%s'",
					SecurityContextHolder.getContext().getAuthentication().getName(), title, polarionProjectId));

		}

		// The project id is placed in the path as it stands, with no URL encoding, so it must
		// already be a valid path segment.
		HttpPost request = new HttpPost(String.format("%s/projects/%s/workitems", this.polarionAPIUrl, polarionProjectId));
		request.addHeader("Accept", "application/json");

		// The body holds an array with a single work item. The title goes through escapeJson so
		// quotes and control characters keep the JSON valid; the configured type is inserted as it
		// stands.
		final String json = String.format("{\n"
				+ "    \"data\": [\n"
				+ "        {\n"
				+ "            \"type\": \"workitems\",\n"
				+ "            \"attributes\": {\n"
				+ "                \"type\": \"%s\",\n"
				+ "                \"title\": \"%s\"\n"
				+ "            }\n"
				+ "         }\n"
				+ "    ]\n"
				+ "}\n",
				this.configuration.workitemType(),
				escapeJson(title));
		request.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));

		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("%s - Create Work Item '%s' in Polarion project '%s' payload:\n%s",
					SecurityContextHolder.getContext().getAuthentication().getName(), title, polarionProjectId, json));

		}

		final String responseEntityString = this.fetch(request);
		// The server answers with a qualified id such as "PRJ/WI-1", and getSimpleId reduces it to
		// "WI-1". An empty "data" array leaves the Optional empty, so orElseThrow raises
		// NoSuchElementException.
		return getQualifiedIdFromJsonResponse(objectMapper.reader().readTree(responseEntityString)).map(PolarionClient::getSimpleId).orElseThrow();
	}
	
	@Override
	public void updateWorkItemDescription(String polarionProjectId, String workItemId, IAttachmentData attachmentData) throws AuthenticationRequired, IOException {
		if (LOG.isInfoEnabled()) {
			LOG.info(String.format("%s - Update Work Item '%s' in Polarion project '%s'",
					Objects.requireNonNull(SecurityContextHolder.getContext().getAuthentication()).getName(), workItemId, polarionProjectId));
		}

		HttpPatch request = new HttpPatch(String.format("%s/projects/%s/workitems/%s", this.polarionAPIUrl, polarionProjectId, workItemId));
		request.addHeader("Accept", "application/json");

		// The description is HTML holding one img tag whose src refers to the attachment file. The
		// title is HTML-escaped for the attribute and then JSON-escaped for the string literal.
		// For title "My diagram" with type "image/png", src becomes
		// "workitemimg:1-My_diagram.png", the same name createWorkItemAttachment uploads because
		// both use getFileName. The body id is qualified, e.g. "PRJ/WI-1".
		final String json = String.format("{\n"
				+ "    \"data\": {\n"
				+ "        \"type\": \"workitems\",\n"
				+ "        \"id\": \"%s\",\n"
				+ "        \"attributes\": {\n"
				+ "            \"title\": \"%s\",\n"
				+ "            \"description\": {\n"
				+ "                \"type\": \"text/html\",\n"
				+ "                \"value\": \"<img title=\\\"%s\\\" src=\\\"workitemimg:%d-%s\\\"/>\"\n"
				+ "            }\n"
				+ "        }\n"
				+ "    }\n"
				+ "}\n", 
				createQualifiedId(polarionProjectId, workItemId),
				escapeJson(attachmentData.getTitle()), 
				escapeJson(HtmlUtils.htmlEscape(attachmentData.getTitle())),
				1, UriUtils.encode(getFileName(attachmentData), Charsets.UTF_8));

		request.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));

		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("%s - Update Work Item '%s' in Polarion project '%s' payload:\n%s",
					SecurityContextHolder.getContext().getAuthentication().getName(), workItemId, polarionProjectId, json));
		}

		this.fetch(request);
	}

	@Override
	public Optional<String> findWorkItemAttachmentId(String polarionProjectId, String workItemId) throws AuthenticationRequired, IOException {
		if (LOG.isInfoEnabled()) {
			LOG.info(String.format("%s - Find Work Item Attachement for Work Item '%s' in Polarion project '%s'",
					SecurityContextHolder.getContext().getAuthentication().getName(), workItemId, polarionProjectId));

		}

		HttpGet request = new HttpGet(String.format("%s/projects/%s/workitems/%s/attachments", this.polarionAPIUrl, polarionProjectId, workItemId));
		request.addHeader("Accept", "application/json");

		final String responseEntityString = this.fetch(request);
		// Only the first entry of the attachment list is used. An empty list gives
		// Optional.empty() rather than an exception.
		return getQualifiedIdFromJsonResponse(objectMapper.reader().readTree(responseEntityString)).map(PolarionClient::getSimpleId);
	}

	@Override
	public String createWorkItemAttachment(String polarionProjectId, String workItemId, IAttachmentData attachmentData) throws AuthenticationRequired, IOException {
		if (LOG.isInfoEnabled()) {
			LOG.info(String.format("%s - Create Work Item Attachement for Work Item '%s' in Polarion project '%s'",
					SecurityContextHolder.getContext().getAuthentication().getName(), workItemId, polarionProjectId));

		}

		HttpPost request = new HttpPost(String.format("%s/projects/%s/workitems/%s/attachments", this.polarionAPIUrl, polarionProjectId, workItemId));
		request.addHeader("Accept", "application/json");

		// The "lid" value equals the name of the binary part added below.
		final String json = String.format("{\n"
				+ "    \"data\": [\n"
				+ "        {\n"
				+ "            \"type\": \"workitem_attachments\",\n"
				+ "            \"attributes\": {\n"
				+ "                \"fileName\": \"%s\",\n"
				+ "                \"title\": \"%s\"\n"
				+ "            },\n"
				+ "            \"lid\": \"files\"\n"
				+ "         }\n"
				+ "    ]\n"
				+ "}\n",
				escapeJson(getFileName(attachmentData)),
				escapeJson(attachmentData.getTitle()));
		
		// The JSON metadata goes in a text part named "resource", and the bytes go in a part named
		// "files". That part carries the attachment's MIME type and the same sanitized file name
		// as the metadata.
		request.setEntity(MultipartEntityBuilder.create()
				.addTextBody("resource", json, ContentType.TEXT_PLAIN)
				.addBinaryBody("files", 
						attachmentData.getData(), 
						ContentType.create(attachmentData.getMimeType()),
						getFileName(attachmentData))
				.build());
		
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("%s - Create Work Item Attachement for Work Item '%s' in Polarion project '%s' payload:\n%s",
					SecurityContextHolder.getContext().getAuthentication().getName(), workItemId, polarionProjectId, json));

		}

		final String responseEntityString = this.fetch(request);
		return getQualifiedIdFromJsonResponse(objectMapper.reader().readTree(responseEntityString)).map(PolarionClient::getSimpleId).orElseThrow();
	}

	@Override
	public void updateWorkItemAttachment(String polarionProjectId, String workItemId, String attachmentId, IAttachmentData attachmentData) throws AuthenticationRequired, IOException {
		if (LOG.isInfoEnabled()) {
			LOG.info(String.format("%s - Update Work Item Attachement '%s' of Work Item '%s' in Polarion project '%s'",
					SecurityContextHolder.getContext().getAuthentication().getName(), attachmentId, workItemId, polarionProjectId));
		}

		// Both the URL and the body id use the attachment id; the body id is fully qualified, e.g.
		// "PRJ/WI-1/ATT-1".
		HttpPatch request = new HttpPatch(String.format("%s/projects/%s/workitems/%s/attachments/%s", this.polarionAPIUrl, polarionProjectId, workItemId, attachmentId));
		request.addHeader("Accept", "application/json");

		final String json = String.format("{\n"
				+ "    \"data\": {\n"
				+ "        \"type\": \"workitem_attachments\",\n"
				+ "        \"id\": \"%s\",\n"
				+ "        \"attributes\": {\n"
				+ "            \"title\": \"%s\"\n"
				+ "        }\n"
				+ "     }\n"
				+ "}\n",
				createQualifiedId(polarionProjectId, workItemId, attachmentId),
				escapeJson(attachmentData.getTitle()));
		
		// Unlike creation, the binary part here is named "content" and the metadata has no "lid".
		request.setEntity(MultipartEntityBuilder.create()
				.addTextBody("resource", json, ContentType.TEXT_PLAIN)
				.addBinaryBody("content", 
						attachmentData.getData(), 
						ContentType.create(attachmentData.getMimeType()),
						getFileName(attachmentData))
				.build());

		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("%s - Update Work Item Attachement '%s' of Work Item %s in Polarion project '%s' payload:\n%s",
					SecurityContextHolder.getContext().getAuthentication().getName(), attachmentId, workItemId, polarionProjectId, json));
		}

		this.fetch(request);
	}

	@Override
	public String createInternalLink(String polarionProjectId, String sourceItemId, String targetItemId) throws IOException, AuthenticationRequired {
		if (LOG.isInfoEnabled()) {
			LOG.info(String.format("%s - Create link in Polarion project '%s' from Work Item '%s' to Work Item '%s'",
					SecurityContextHolder.getContext().getAuthentication().getName(), polarionProjectId, sourceItemId, targetItemId));

		}

		// The link is created on the source item. The target is given as a qualified id built with
		// the same project id, so only links inside one project can be expressed.
		HttpPost request = new HttpPost(String.format("%s/projects/%s/workitems/%s/linkedworkitems", this.polarionAPIUrl, polarionProjectId, sourceItemId));
		request.addHeader("Accept", "application/json");

		final String json = String.format("{\n"
				+ "    \"data\": [\n"
				+ "        {\n"
				+ "            \"type\": \"linkedworkitems\",\n"
				+ "            \"attributes\": {\n"
				+ "                \"role\": \"%s\"\n"
				+ "            },\n"
				+ "            \"relationships\": {\n"
				+ "                \"workItem\": {\n"
				+ "                    \"data\" : {\n"
				+ "                        \"id\": \"%s\",\n"
				+ "                        \"type\": \"workitems\"\n"
				+ "                    }\n"
				+ "                }\n"
				+ "            }\n"
				+ "         }\n"
				+ "    ]\n"
				+ "}\n",
				this.configuration.internalLinkType(),
				createQualifiedId(polarionProjectId, targetItemId));

		request.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));

		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("%s - Create link in Polarion project '%s' from Work Item '%s' to Work Item '%s' payload:\n%s",
					SecurityContextHolder.getContext().getAuthentication().getName(), polarionProjectId, sourceItemId, targetItemId, json));
		}

		final String responseEntityString = this.fetch(request);
		return getQualifiedIdFromJsonResponse(objectMapper.reader().readTree(responseEntityString)).map(PolarionClient::getSimpleId).orElseThrow();
	}

	@Override
	public void deleteInternalLink(String polarionProjectId, String sourceItemId, String targetItemId) throws IOException, AuthenticationRequired {
		if (LOG.isInfoEnabled()) {
			LOG.info(String.format("%s - Delete link in Polarion project %s from Work Item %s to Work Item %s",
					SecurityContextHolder.getContext().getAuthentication().getName(), polarionProjectId, sourceItemId, targetItemId));
		}

		// The link is addressed by source item, role and qualified target, e.g.
		// ".../workitems/WI-1/linkedworkitems/<role>/PRJ/WI-2". The project id therefore appears
		// twice in the path.
		HttpDelete request = new HttpDelete(String.format("%s/projects/%s/workitems/%s/linkedworkitems/%s/%s", 
				this.polarionAPIUrl, 
				polarionProjectId, 
				sourceItemId,
				this.configuration.internalLinkType(),
				createQualifiedId(polarionProjectId, targetItemId)));
		request.addHeader("Accept", "application/json");

		this.fetch(request);
	}

	/**
	 * Joins the parts with "/", e.g. ("PRJ", "WI-1", "ATT-1") gives "PRJ/WI-1/ATT-1". A "/" inside
	 * a part is not escaped.
	 */
	private static String createQualifiedId(final String... ids) {
		return String.join("/", ids);
	}

	/**
	 * Takes the last name element of the id, read as a path on the default file system: "PRJ/WI-1"
	 * gives "WI-1". An id without a separator is returned unchanged.
	 */
	private static String getSimpleId(String id) {
		return Paths.get(id).getFileName().toString();
	}

	// Escapes a value so that it can be placed inside a JSON string literal
	private static String escapeJson(String value) {
		// Returns the escaped content without surrounding quotes, e.g. a"b becomes a\"b. A null
		// value stays null, and String.format then writes the text null inside the quotes.
		return value != null ? new String(JsonStringEncoder.getInstance().quoteAsString(value)) : null;
	}

	private static String getFileName(IAttachmentData attachmentData) {
		// Runs of whitespace first collapse to one underscore, then each remaining character
		// outside letters, digits, '.', '_' and '-' becomes an underscore. For example, "Flow
		// chart (v2)" with "image/svg+xml" gives "Flow_chart__v2_.svg".
		return attachmentData.getTitle().replaceAll("\\s+", "_").replaceAll("[^a-zA-Z0-9._-]", "_") + fileExtensionFromMimeType(attachmentData.getMimeType().toLowerCase());
	}

	private static String fileExtensionFromMimeType(String mimeType) {
		// Holds the index just after the slash, so 0 means no slash was found.
		int slashIndex = mimeType.indexOf('/') + 1;
		// Rejects both a missing slash and a trailing one: "image/" has length 6 and slashIndex 6,
		// so it gets no extension.
		if (slashIndex > 0 && slashIndex < mimeType.length()) {
			int plusIndex = mimeType.indexOf('+', slashIndex);
			// The search starts after the slash, so a found '+' always has an index of at least 1,
			// and -1 means there is none. For "image/svg+xml" this gives ".svg", and for
			// "text/plain" it gives ".plain".
			if (plusIndex > 0) {
				// only the section before the + sign
				return "." + mimeType.substring(slashIndex, plusIndex);
			} else {
				// just the subtype, rest of the string
				return "." + mimeType.substring(slashIndex);
			}
		} else {
			// no slash at all or not in the right place
			return "";
		}
	}

	/**
	 * A response without a "data" field, or an entry without "id", fails with
	 * NullPointerException. When "data" is an object rather than an array, get(0) returns null and
	 * the result is empty.
	 */
	private static Optional<String> getQualifiedIdFromJsonResponse(JsonNode responseNode) {
		return Optional
				.ofNullable(responseNode.get("data").get(0))
				.map(node -> node.get("id").asText());
	}

	private String fetch(HttpUriRequest request) throws IOException, AuthenticationRequired {
		// Stays null when the response has no entity, which callers that discard the result
		// accept.
		String responseEntityString = null;
		try (CloseableHttpResponse response = this.httpClient.execute(request)) {
			final int status = response.getStatusLine().getStatusCode();
			// The body is read into a String before the try block closes the response, so the
			// returned value stays usable afterwards.
			responseEntityString = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : null;

			if (status < 200 || status >= 300) {
				if (status == 401) {
					// Authentication required
					if (LOG.isDebugEnabled()) {
						// This failure is written at error level, but only when debug logging is
						// enabled.
						LOG.error(
								String.format(
										"%s - Fetch from Polarion server %s returned '%s' (Authentication Required) with body: %s",
										SecurityContextHolder.getContext().getAuthentication().getName(), request,
										response.getStatusLine(), responseEntityString));
					}
					// The challenge carries the API URL and the friend's key and name, so the
					// caller can tell which server needs a PAT.
					throw new AuthenticationRequired(
							new PATAuthenticationChallenge(
									this.polarionAPIUrl,
									"You need to provide your PAT."),
							new FriendDescriptor(this.friend.getKey(),
									this.friend.getName()));
				} else {
					if (LOG.isDebugEnabled()) {
						LOG.error(String.format("%s - Fetch from Polarion server %s returned '%s' with body: %s",
								SecurityContextHolder.getContext().getAuthentication().getName(), request,
								response.getStatusLine(),
								responseEntityString != null
										? this.objectMapper.reader().readTree(responseEntityString).toPrettyString()
										: null));
					}
					// The body is pretty-printed as JSON. A body that is not JSON makes readTree
					// throw its own parse exception, which is also an IOException, in place of
					// this message.
					throw new IOException(
							String.format("Unexpected response: %d body: %s", status,
									responseEntityString != null
											? this.objectMapper.reader().readTree(responseEntityString).toPrettyString()
											: null));
				}
			} else {
				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format("%s - Fetch from Polarion server %s returned '%s' with body: %s",
							SecurityContextHolder.getContext().getAuthentication().getName(), request,
							response.getStatusLine(),
							responseEntityString != null
									? this.objectMapper.reader().readTree(responseEntityString).toPrettyString()
									: null));
				}
			}
		}
		// Returned for every 2xx status, as text or as null.
		return responseEntityString;
	}

}
