/*
 * Executes OSLC GET and PUT requests through Apache HttpClient and turns each response into an
 * IRdfResult via an RdfResultBuilder tied to the request URL and the friend. Both verbs pass the
 * open response to manage401AuthencationChallenge, which either reports a Basic authentication
 * challenge or hands off to getResult to parse a 2xx body as RDF. Transport failures become error
 * results rather than exceptions. The response is closed by try-with-resources only after the
 * result is built, so the body is read inside that call chain.
 */
package fr.brarivan.perseus.server.oslc.services;

import fr.brarivan.perseus.server.common.auth.BasicAuthenticationChallenge;
import fr.brarivan.perseus.server.oauth.entities.IOAuthFriend;
import fr.brarivan.perseus.server.oslc.api.IRdfRestClient;
import fr.brarivan.perseus.server.oslc.util.RdfModel;
import fr.brarivan.perseus.server.oslc.util.RdfModelUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.jena.http.auth.AuthChallenge;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpBasicRdfRestClient implements IRdfRestClient, Closeable {

	private static final Logger LOG = LoggerFactory.getLogger(HttpBasicRdfRestClient.class);

	/**
	 * Owned by this client: close() closes it.
	 */
	private final CloseableHttpClient client;
	private final IOAuthFriend friend;

	public HttpBasicRdfRestClient(CloseableHttpClient client, IOAuthFriend friend) {
		// Both arguments are required; a null fails here with NullPointerException rather than on
		// the first request.
		this.client = Objects.requireNonNull(client);
		this.friend = Objects.requireNonNull(friend);
	}

	@Override
	public IRdfResult get(String url, Map<String, String> headers) {
		final HttpGet request = new HttpGet(url);
		// Caller headers are added, so a repeated name produces repeated headers rather than a
		// replacement.
		headers.entrySet().forEach(entry -> request.addHeader(entry.getKey(), entry.getValue()));
		final RdfResultBuilder rdfResultBuilder = RdfResultBuilder.forResource(url, this.friend);
		try (CloseableHttpResponse resp = client.execute(request)) {

			// A GET request has no input model.
			return this.manage401AuthencationChallenge(rdfResultBuilder, resp, Optional.empty());
		} catch (IOException e) {
			// Failures from execute or from closing the response surface as an error result
			// carrying the exception message.
			return rdfResultBuilder.error(e.getMessage());
		}
	}

	@Override
	public IRdfResult put(RdfModel model, Map<String, String> headers) {
		final HttpPut request = new HttpPut(model.getResource().getURI());

		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The model is serialized as RDF/XML in memory and sent as the body; the target is the
		// model resource's own URI.
		model.getRdfModel().write(baos, "RDF/XML", null);
		request.setEntity(new ByteArrayEntity(baos.toByteArray()));

		headers.entrySet().forEach(entry -> request.addHeader(entry.getKey(), entry.getValue()));
		final RdfResultBuilder rdfResultBuilder = RdfResultBuilder.forResource(model.getResource().getURI(),
				this.friend);
		try (CloseableHttpResponse resp = client.execute(request)) {
			// The sent model is passed along so that an empty success body can fall back to it.
			return this.manage401AuthencationChallenge(rdfResultBuilder, resp, Optional.of(model));
		} catch (IOException e) {
			return rdfResultBuilder.error(e.getMessage());
		}
	}

	private IRdfResult manage401AuthencationChallenge(RdfResultBuilder rdfResultBuilder, CloseableHttpResponse resp,
			final Optional<RdfModel> model) {
		// Only HTTP Basic authentication is supported: a 401 status code
		// issues a Basic authentication challenge.

		final IRdfResult res;
		if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
			// Only the first WWW-Authenticate header whose value starts with Basic is used; its
			// realm is parsed into the challenge returned to the caller.
			res = Stream.of(resp.getHeaders("WWW-Authenticate"))
					.filter(h -> h.getValue().startsWith("Basic"))
					.findFirst()
					.map(challenge -> {
						final AuthChallenge authChallenge = AuthChallenge.parse(challenge.getValue());
						final String realm = authChallenge.getRealm();
						return (IRdfResult) rdfResultBuilder.build(new BasicAuthenticationChallenge(realm));
					})
					.orElseGet(() -> {
						return rdfResultBuilder.error(
								"Authentication is required but no compatible authentication mechanism is declared.");
					});
		} else {
			res = getResult(rdfResultBuilder, resp, model);
		}

		return res;

	}

	@Override
	public void close() throws IOException {
		this.client.close();
	}

	@Override
	public IOAuthFriend getFriend() {
		return this.friend;
	}

	protected IRdfResult getResult(final RdfResultBuilder builder, final HttpResponse response,
			Optional<RdfModel> input) {
		try {
			final int statusCode = response.getStatusLine().getStatusCode();
			// Integer division keeps every 2xx code, e.g. 204 / 100 == 2, while 199 or 300 fall to
			// the error branch.
			if (statusCode / 100 == 2) {
				final IHttpResponseView responseView = new HttpResponseView(response);

				// The charset declared by the response, if any, is handed to the parser, with a
				// null base URI.
				final String explicitCharset = RdfModelUtils.getCharset(response);
				final byte[] body = responseView.getBody();
				// An empty body, as often after a PUT, falls back to the sent model; on a GET the
				// input is empty, so an empty 2xx body yields an empty model.
				final Model model = body.length == 0
						? input.map(RdfModel::getRdfModel).orElseGet(ModelFactory::createDefaultModel)
						: RdfModelUtils.fromBytes(null, body, explicitCharset);
				return builder.withResponse(responseView).success(model);
			} else {
				final String msg = String.format(
						"The requested URL could not be retrieved successfully. The server returned status %s.",
						statusCode);
				// The log carries the bare status code while the returned error quotes the full
				// status line.
				LOG.warn(msg);

				return builder.error(String.format(
						"The requested URL could not be retrieved successfully. The server returned status %s.",
						response.getStatusLine()));
			}

		} catch (IOException e) {
			// Reading the body can fail after a successful status; that also becomes an error
			// result.
			LOG.warn("IOException while reading status of response.", e);
			return builder.error(String.format("The requested URL could not be retrieved successfully: %s",
					e.getMessage()));
		}
	}

}
