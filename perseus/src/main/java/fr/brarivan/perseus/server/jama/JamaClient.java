/*
 * Acts as the REST client for one Jama server, reached through the root services URI of a single
 * OAuth friend that prefixes every request path. Public methods build GET, POST, PUT or DELETE
 * requests and pass them to one of three helpers: fetch when the response body is not needed,
 * fetchJson for a single JSON document, and fetchList for collections read page by page. Every
 * request goes through execute, which adds a JSON Accept header and runs it on the shared HTTP
 * client. A 401 status becomes AuthenticationRequired with an API key challenge for the server
 * host, and any other non-2xx status becomes IOException carrying the body. close releases the
 * shared client, so no call should follow it.
 */
package fr.brarivan.perseus.server.jama;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.NullNode;

import fr.brarivan.perseus.server.common.auth.AuthenticationRequired;
import fr.brarivan.perseus.server.common.auth.FriendDescriptor;
import fr.brarivan.perseus.server.jama.domain.api.IJamaClient;
import fr.brarivan.perseus.server.jama.domain.auth.ApiKeyAuthenticationChallenge;
import fr.brarivan.perseus.server.jama.dto.JamaActivityDTO;
import fr.brarivan.perseus.server.jama.dto.JamaAttachmentDTO;
import fr.brarivan.perseus.server.jama.dto.JamaItemDTO;
import fr.brarivan.perseus.server.jama.dto.JamaLinkDTO;
import fr.brarivan.perseus.server.jama.dto.JamaProjectDTO;
import fr.brarivan.perseus.server.jama.dto.JamaTypeDTO;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api.IAttachmentData;
import fr.brarivan.perseus.server.oauth.entities.IOAuthFriend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriUtils;

public class JamaClient implements IJamaClient {

	private static final Logger LOG = LoggerFactory.getLogger(JamaClient.class);

	/**
	 * Page size sent as maxResults on each paginated request; fetchList moves startAt forward by
	 * the resultCount the server reports, not by this constant.
	 */
	private static final int MAX_RESULTS = 50;

	private final CloseableHttpClient httpClient;

	private final IOAuthFriend friend;

	/**
	 * Holds only the scheme and authority of the friend's root services URI, computed once; it
	 * serves as the host in API key challenges.
	 */
	private final String jamaServerHost;

	private final ObjectMapper objectMapper;

	public JamaClient(final CloseableHttpClient client, final IOAuthFriend friend,
			final ObjectMapper objectMapper) {
		this.httpClient = Objects.requireNonNull(client);
		this.friend = Objects.requireNonNull(friend);
		// The host is derived by JamaUriUtils, which keeps only the scheme and authority and drops
		// the path, so a malformed root URI fails here at construction.
		this.jamaServerHost = Objects.requireNonNull(JamaUriUtils.getJamaServerHost(friend.getRootServicesURI()));
		this.objectMapper = Objects.requireNonNull(objectMapper);
	}

	@Override
	public List<JamaProjectDTO> getProjects() throws IOException, AuthenticationRequired {
		return fetchList(String.format("%s/projects", friend.getRootServicesURI()),
				Map.of(), JamaProjectDTO.class);
	}

	@Override
	public List<JamaItemDTO> getItems(int jamaProjectId) throws IOException, AuthenticationRequired {
		return fetchList(String.format("%s/items", friend.getRootServicesURI()),
				Map.of("project", jamaProjectId), JamaItemDTO.class);
	}

	@Override
	public JamaItemDTO getItem(int itemId) throws IOException, AuthenticationRequired {
		// Asking to include data.itemType makes the server add the item's type definition under
		// the response's linked section, so the type arrives in the same round trip.
		HttpGet request = new HttpGet(
				computeURL(String.format("%s/items/%d", friend.getRootServicesURI(), itemId), Map.of("include", "data.itemType")));
		JsonNode response = fetchJson(request);
		JsonNode data = response.get("data");
		JsonNode linked = response.get("linked");
		JamaItemDTO jamaItem = objectMapper.treeToValue(data, JamaItemDTO.class);
		// Linked item types are keyed by the type id as a string, so the numeric id from the item
		// is converted before the lookup; the matching definition is then attached to the item.
		JsonNode itemTypeNode = linked.get("itemtypes").get(String.valueOf(jamaItem.getItemType()));
		JamaTypeDTO jamaType = objectMapper.treeToValue(itemTypeNode, JamaTypeDTO.class);
		jamaItem.setType(jamaType);
		return jamaItem;
	}

	@Override
	public List<JamaLinkDTO> getLinks(int itemId) throws IOException, AuthenticationRequired {
		return fetchList(String.format("%s/items/%d/links", friend.getRootServicesURI(), itemId), Map.of(), JamaLinkDTO.class);
	}

	@Override
	public List<JamaTypeDTO> getTypes() throws IOException, AuthenticationRequired {
		return fetchList(String.format("%s/itemtypes", friend.getRootServicesURI()), Map.of(),
				JamaTypeDTO.class);
	}

	@Override
	public List<JamaActivityDTO> getActivities(int jamaProjectId, final String eventType, final String objectType,
			Optional<String> startDate) throws IOException, AuthenticationRequired {
		final String stringRequest = String.format("%s/activities", friend.getRootServicesURI());
		final Map<String, Object> parameters = new HashMap<>();
		parameters.put("project", jamaProjectId);
		parameters.put("eventType", eventType);
		parameters.put("objectType", objectType);
		// The date filter is added only when a start date is given; otherwise all matching
		// activities are paged through.
		startDate.ifPresent(date -> parameters.put("date", date));
		return fetchList(stringRequest, parameters, JamaActivityDTO.class);
	}

	@Override
	public int createLink(int itemId, String linkUrl, String linkDescription) throws IOException, AuthenticationRequired {
		HttpPost request = new HttpPost(String.format("%s/items/%d/links", friend.getRootServicesURI(), itemId));
		request.setEntity(
				new StringEntity(objectMapper.writeValueAsString(Map.of("url", linkUrl, "description", linkDescription)), ContentType.APPLICATION_JSON));
		// The id of the new link is read from meta.id in the creation response, not from a data
		// section.
		return fetchJson(request).get("meta").get("id").asInt();
	}

	@Override
	public void deleteLink(int itemId, int linkId) throws IOException, AuthenticationRequired {
		fetch(new HttpDelete(String.format("%s/items/%d/links/%d", friend.getRootServicesURI(), itemId, linkId)));
	}

	@Override
	public int createAttachment(int jamaProjectId, String attachmentName) throws AuthenticationRequired, IOException {
		HttpPost request = new HttpPost(String.format("%s/projects/%d/attachments", friend.getRootServicesURI(), jamaProjectId));
		// The attachment is created with the given name and an empty description; its id comes
		// from meta.id, and the file content is sent separately through uploadAttachmentFile.
		request.setEntity(new StringEntity(
				new ObjectMapper().writeValueAsString(Map.of("fields", Map.of("name", attachmentName, "description", ""))),
				ContentType.APPLICATION_JSON));
		final JsonNode response = fetchJson(request);
		return response.get("meta").get("id").asInt();
	}

	@Override
	public void uploadAttachmentFile(int attachmentId, IAttachmentData attachmentData) throws AuthenticationRequired, IOException {
		HttpPut request = new HttpPut(String.format("%s/attachments/%d/file", friend.getRootServicesURI(), attachmentId));
		// The uploaded file name is the title plus an extension taken from the lowercased MIME
		// type, e.g. title spec with image/PNG gives spec.png, while the part's content type keeps
		// the MIME type as given.
		HttpEntity entity = MultipartEntityBuilder.create()
				.addBinaryBody("file", attachmentData.getData(),
						ContentType.create(attachmentData.getMimeType()),
						attachmentData.getTitle() + fileExtensionFromMimeType(attachmentData.getMimeType().toLowerCase()))
				.build();
		request.setEntity(entity);
		fetch(request);
	}

	/**
	 * Derives a file extension from the MIME subtype, dropping any "+suffix" part.
	 */
	private String fileExtensionFromMimeType(String mimeType) {
		// Adding one to indexOf makes slashIndex 0 when there is no slash and the start of the
		// subtype otherwise; for image/png it is 6, giving .png.
		int slashIndex = mimeType.indexOf('/') + 1;
		// A type with no slash, or with nothing after it such as text/, yields an empty extension.
		if (slashIndex > 0 && slashIndex < mimeType.length()) {
			int plusIndex = mimeType.indexOf('+', slashIndex);
			// The plus is searched from slashIndex, so when found it is always positive; for
			// application/vnd.api+json the result is .vnd.api.
			if (plusIndex > 0) {
				return "." + mimeType.substring(slashIndex, plusIndex);
			} else {
				return "." + mimeType.substring(slashIndex);
			}
		} else {
			return "";
		}
	}

	@Override
	public Set<Integer> getItemAttachments(int itemId) throws IOException, AuthenticationRequired {
		// Only attachment ids are kept, collected into a set, so repeated ids in the listing
		// collapse to one.
		return fetchList(String.format("%s/items/%d/attachments", friend.getRootServicesURI(), itemId), Map.of(), JamaAttachmentDTO.class)
				.stream().map(JamaAttachmentDTO::id).collect(Collectors.toSet());
	}

	@Override
	public void addAttachmentToItem(int attachmentId, int itemId) throws AuthenticationRequired, IOException {
		HttpPost request = new HttpPost(String.format("%s/items/%s/attachments", friend.getRootServicesURI(), itemId));
		request.setEntity(
				new StringEntity(new ObjectMapper().writeValueAsString(Map.of("attachment", attachmentId)),
						ContentType.APPLICATION_JSON));
		fetch(request);
	}

	@Override
	public void deleteAttachmentFromItem(int attachmentId, int itemId) throws AuthenticationRequired, IOException {
		fetch(new HttpDelete(String.format("%s/items/%d/attachments/%d", friend.getRootServicesURI(), itemId, attachmentId)));
	}

	/**
	 * Sends a request whose successful body is only logged, converting 401 into
	 * AuthenticationRequired and other non-2xx statuses into IOException; the response is closed
	 * by try-with-resources on every path.
	 */
	private void fetch(HttpUriRequest request) throws IOException, AuthenticationRequired {
		if (LOG.isDebugEnabled()) {
			// Each log line is prefixed with the current authentication's name, so logging at
			// these levels expects an authenticated Spring Security context.
			LOG.debug(String.format("%s - Fetch from Jama server: %s", SecurityContextHolder.getContext().getAuthentication().getName(),
					request));
		}
		try (final CloseableHttpResponse response = execute(request)) {
			int status = response.getStatusLine().getStatusCode();
			if (status < 200 || status >= 300) {
				if (status == 401) {
					if (LOG.isInfoEnabled()) {
						String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : null;
						LOG.info(String.format(
								"%s - Fetch from Jama server %s returned '%s' (Authentication Required) with body: %s",
								SecurityContextHolder.getContext().getAuthentication().getName(), request, response.getStatusLine(),
								body));
					}
					throw new AuthenticationRequired(
							new ApiKeyAuthenticationChallenge(jamaServerHost, "You need to provide your API Key."),
							new FriendDescriptor(friend.getKey(), friend.getName()));
				} else {
					String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : null;
					if (LOG.isInfoEnabled()) {
						LOG.info(String.format("%s - Fetch from Jama server %s returned '%s' with body: %s",
								SecurityContextHolder.getContext().getAuthentication().getName(), request, response.getStatusLine(),
								body));
					}
					throw new IOException("Unexpected response: " + status + " body: " + body);
				}

			} else {
				// On success the body is read into a string whether or not debug logging is
				// enabled.
				String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : null;
				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format("%s - Fetch from Jama server %s returned '%s' with body: %s",
							SecurityContextHolder.getContext().getAuthentication().getName(), request, response.getStatusLine(), body));
				}
			}
		}
	}

	/**
	 * Same status handling as fetch, but a successful body is parsed into a JSON tree and
	 * returned.
	 */
	private JsonNode fetchJson(HttpUriRequest request) throws IOException, AuthenticationRequired {
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("%s - Fetch JSON from Jama server: %s",
					SecurityContextHolder.getContext().getAuthentication().getName(), request));
		}
		try (final CloseableHttpResponse response = execute(request)) {
			int status = response.getStatusLine().getStatusCode();
			if (status < 200 || status >= 300) {
				if (status == 401) {
					if (LOG.isInfoEnabled()) {
						String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : null;
						LOG.info(String.format(
								"%s - Fetch JSON from Jama server %s returned '%s' (Authentication Required) with body: %s",
								SecurityContextHolder.getContext().getAuthentication().getName(), request, response.getStatusLine(),
								body));
					}
					throw new AuthenticationRequired(
							new ApiKeyAuthenticationChallenge(jamaServerHost, "You need to provide your API Key."),
							new FriendDescriptor(friend.getKey(), friend.getName()));
				} else {
					String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : null;
					if (LOG.isInfoEnabled()) {
						LOG.info(String.format("%s - Fetch JSON from Jama server %s returned '%s' with body: %s",
								SecurityContextHolder.getContext().getAuthentication().getName(), request, response.getStatusLine(),
								body));
					}
					throw new IOException("Unexpected response: " + status + " body: " + body);
				}
			} else {
				final HttpEntity entity = response.getEntity();
				if (entity == null) {
					// A 2xx response without an entity, for example 204 No Content, yields a
					// NullNode rather than null, so callers always get a node back.
					return NullNode.getInstance();
				}
				final JsonNode result = objectMapper.readTree(entity.getContent());
				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format("%s - Fetch JSON from Jama server %s returned '%s' with body: %s",
							SecurityContextHolder.getContext().getAuthentication().getName(), request, response.getStatusLine(), result));
				}
				return result;
			}
		}
	}

	/**
	 * Follows startAt/maxResults pagination: each page is a fresh GET built from the same base URL
	 * and parameters, its data array is converted to clazz, and the loop stops once startAt plus
	 * the page's resultCount reaches totalResults.
	 */
	private <T> List<T> fetchList(final String requestString, Map<String, Object> parameters, final Class<T> clazz) throws IOException, AuthenticationRequired {

		List<T> results = new ArrayList<>();
		int startIndex = 0;
		String nextPageUrl = computePageURL(requestString, parameters, startIndex);
		while (nextPageUrl != null) {
			try (final CloseableHttpResponse response = execute(new HttpGet(nextPageUrl))) {
				int status = response.getStatusLine().getStatusCode();
				if (status < 200 || status >= 300) {
					if (status == 401) {
						throw new AuthenticationRequired(
								new ApiKeyAuthenticationChallenge(jamaServerHost, "You need to provide your API Key."),
								new FriendDescriptor(friend.getKey(), friend.getName()));
					} else {
						String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : null;
						throw new IOException("Unexpected response: " + status + " body: " + body);
					}
				} else {
					final HttpEntity entity = response.getEntity();
					if (entity == null) {
						return List.of();
					}
					final JsonNode pageNode = objectMapper.readTree(response.getEntity().getContent());
					// An element that fails to convert is logged and stored as a null entry, so
					// the list size matches the number of elements received.
					final List<T> pageResults = pageNode.get("data").valueStream().map(node -> {
						try {
							return objectMapper.treeToValue(node, clazz);
						} catch (JsonProcessingException | IllegalArgumentException e) {
							LOG.error(e.getMessage(), e);
							return null;
						}
					}).toList();
					results.addAll(pageResults);

					// Paging trace with totalResults 120: pages report 50, 50 and 20 results, so
					// startAt goes 0, 50, 100, and after the third page 120 is no longer below 120
					// and the loop ends.
					final JsonNode pageInfo = pageNode.get("meta").get("pageInfo");
					int resultCount = pageInfo.get("resultCount").asInt();
					int totalResults = pageInfo.get("totalResults").asInt();
					int currentResults = startIndex + resultCount;
					if (currentResults < totalResults) {
						startIndex = currentResults;
						nextPageUrl = computePageURL(requestString, parameters, startIndex);
					} else {
						nextPageUrl = null;
					}
				}
			}
		}
		return results;
	}

	private String computePageURL(String requestString, Map<String, Object> parameters, int startIndex) {
		// The caller's parameters are copied so the pagination keys never leak into it; this also
		// lets Map.of() arguments, which are immutable, be passed in.
		HashMap<String, Object> paginationParameters = new HashMap<>(parameters);
		paginationParameters.put("startAt", String.valueOf(startIndex));
		paginationParameters.put("maxResults", String.valueOf(MAX_RESULTS));
		return computeURL(requestString, paginationParameters);
	}

	private String computeURL(final String requestString, final Map<String, Object> parameters) {
		final UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(requestString);
		// Each value is percent-encoded here and build(true) marks the components as already
		// encoded, so they are not encoded a second time; a value a b becomes a%20b.
		parameters.forEach((k, v) -> builder.queryParam(k, UriUtils.encode(v.toString(), StandardCharsets.UTF_8)));
		return builder.build(true).toUriString();
	}

	private CloseableHttpResponse execute(HttpUriRequest request) throws IOException {
		// The Accept header is added on every execution, so each request object should be executed
		// only once to avoid duplicate headers.
		request.addHeader("Accept", "application/json");
		return httpClient.execute(request);
	}

	@Override
	public void close() throws IOException {
		// Closing the client ends all future calls through this instance, since it is the only
		// client used.
		httpClient.close();
	}

}
