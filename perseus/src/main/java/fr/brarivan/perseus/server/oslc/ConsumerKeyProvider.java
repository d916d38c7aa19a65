/*
 * Requests an OAuth consumer key from a remote OSLC server. It first loads the server's root
 * services descriptor and reads the consumer-key request URL from it. It then POSTs a JSON
 * consumer description to that URL and returns the key from the JSON reply.
 */
package fr.brarivan.perseus.server.oslc;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.oauth.api.IConsumerKeyProvider;
import fr.brarivan.perseus.server.oauth.dto.OAuthConsumerReqDTO;
import fr.brarivan.perseus.server.oauth.dto.OAuthProvisionalKeyDTO;
import fr.brarivan.perseus.server.oslc.api.IOslcRootServices;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.stereotype.Service;

@Service
public class ConsumerKeyProvider implements IConsumerKeyProvider {

	private final IOslcRootServices.IProvider urlToRootServices;

	private final HttpClientBuilder oauthHttpClientBuilder;

	/**
	 * Both dependencies are checked here, so a null fails at construction rather than on the first
	 * request.
	 */
	public ConsumerKeyProvider(IOslcRootServices.IProvider urlToRootServices, HttpClientBuilder oauthHttpClientBuilder) {
		this.urlToRootServices = Objects.requireNonNull(urlToRootServices);
		this.oauthHttpClientBuilder = Objects.requireNonNull(oauthHttpClientBuilder);
	}

	@Override
	public String requestConsumerKey(String rootServicesURI, String name, String secret, boolean trusted) throws IOException {
		// The URL is resolved before any HTTP work. A missing property raises
		// IllegalArgumentException and nothing is sent.
		String requestConsumerKeyUrl = this.getRequestConsumerKeyUrl(rootServicesURI);

		OAuthConsumerReqDTO dto = new OAuthConsumerReqDTO();
		dto.setName(name);
		dto.setSecret(secret);
		dto.setSecretType("string");
		// The flag travels as text, for example true becomes "true".
		dto.setTrusted(String.valueOf(trusted));

		String key;
		// A fresh client is built per call. Try-with-resources closes the client, the response and
		// the body stream, even on failure.
		try (CloseableHttpClient client = oauthHttpClientBuilder.build()) {
			HttpPost req = new HttpPost(requestConsumerKeyUrl);
			req.setHeader("Content-Type", "application/json");
			req.setHeader("Accept", "application/json");

			ObjectMapper om = new ObjectMapper();
			String dtoJson = om.writeValueAsString(dto);
			req.setEntity(new StringEntity(dtoJson, StandardCharsets.UTF_8));

			try (CloseableHttpResponse resp = client.execute(req)) {
				int statusCode = resp.getStatusLine().getStatusCode();
				// Any non-2xx status, such as 302 or 401, raises an IOException naming the URL,
				// the status and the reason phrase, and the body is not read.
				if (statusCode < 200 || statusCode >= 300) {
					throw new IOException(String.format("Consumer key request to '%s' returned status %d %s",
							requestConsumerKeyUrl, statusCode, resp.getStatusLine().getReasonPhrase()
					));
				}

				try (InputStream body = resp.getEntity().getContent()) {
					// Only the key field of the parsed reply is returned.
					OAuthProvisionalKeyDTO provKey = om.readerFor(OAuthProvisionalKeyDTO.class).readValue(body);
					key = provKey.getKey();
				}
			}
		}

		return key;
	}

	private String getRequestConsumerKeyUrl(String rootServicesURI) throws MalformedURLException, IOException {
		// A malformed rootServicesURI throws MalformedURLException here.
		IOslcRootServices rootServices = this.urlToRootServices.getRootServices(new URL(rootServicesURI));
		return rootServices.getResourceProperty(
				"http://jazz.net/xmlns/prod/jazz/jfs/1.0/",
				"oauthRequestConsumerKeyUrl")
				.orElseThrow(() -> new IllegalArgumentException(String.format("Property %s not found in root services descriptor at '%s'. Unfortunately, this means that OSLC traceability with this remote server is not supported.",
						"oauthRequestConsumerKeyUrl", rootServicesURI)));
	}
}
