package fr.brarivan.perseus.server.oslc.api;

import fr.brarivan.perseus.server.common.auth.FriendDescriptor;
import fr.brarivan.perseus.server.common.auth.IAuthenticationChallenge;
import fr.brarivan.perseus.server.oauth.entities.IOAuthFriend;
import fr.brarivan.perseus.server.oslc.util.RdfModel;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import net.oauth.client.OAuthResponseMessage;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHeader;
import org.apache.jena.rdf.model.Model;

/**
 * Client for one friend's remote RDF provider; closing it ends its use for further requests.
 */
public interface IRdfRestClient extends Closeable {

	/**
	 * Retrieve a resource of the remote provider.
	 * 
	 * @param resourceURL
	 *            A complete resource URL, including the configuration parameter
	 *            if required
	 * @param additionalHeaders
	 *            Extra headers to send with the request
	 * @return A {@link IRdfResult} or one of its sub-types.
	 */
	public IRdfResult get(String resourceURL, Map<String, String> additionalHeaders);

	/**
	 * Update a resource of the remote provider.
	 * 
	 * @param in
	 *            The RDF model to be sent using a Put method
	 * @param additionalHeaders
	 *            Extra headers to send with the request
	 * @return A {@link IRdfResult} or one of its sub-types.
	 */
	public IRdfResult put(RdfModel in, Map<String, String> additionalHeaders);
	
	/**
	 * Returns the friend this RdfRestClient communicates with.
	 * @return the friend
	 */
	public IOAuthFriend getFriend();

	/**
	 * Build a {@link IHttpResponseView response view} given an {@link HttpResponse} instance.
	 */
	public static IRdfRestClient.IHttpResponseView viewOf(HttpResponse delegate) throws UnsupportedOperationException, IOException {
		// The response body is read fully here, so the view stays usable after the underlying
		// stream is gone.
		return new IRdfRestClient.HttpResponseView(delegate);
	}

	/**
	 * Build a {@link IHttpResponseView response view} given an {@link OAuthResponseMessage} instance.
	 */
	public static IHttpResponseView viewOf(OAuthResponseMessage delegate) throws IOException{
		// The body is read fully during construction; an IOException while reading propagates to
		// the caller.
		return new IRdfRestClient.OAuth1HttpResponseView(delegate); 
	}
	
	/**
	 * The root of the hierarchy of results returned by an {@link IRdfRestClient}.
	 */
	public sealed interface IRdfResult {
	
		/**
		 * The URL that was requested, present on every result kind.
		 */
		public String resourceURL();
	}
	
	/** The view on an HTTP response. */
	public interface IHttpResponseView {
		
		/**
		 * May be -1 when the status cannot be obtained.
		 */
		public int getStatusCode();
		
		public boolean containsHeader(String name);
		
		public Header[] getHeaders(String name);
		
		/**
		 * Empty rather than null when no header of that name is present.
		 */
		public Optional<? extends Header> getFirstHeader(String name);
		
		public Optional<? extends Header> getLastHeader(String name);
		
		public Header[] getAllHeaders();
		
		public byte[] getBody();
	}
	
	/** Implementation of {@link IRdfRestClient.IHttpResponseView} that wraps an {@link HttpResponse}. */
	public class HttpResponseView implements IHttpResponseView {

		/** The {@link HttpResponse} that is being mapped */
		private final HttpResponse delegate;
		
		/** The entire body of the response, copied in memory after construction. */
		private final byte[] body;
		
		/**
		 * The entity content is consumed and closed here, so the delegate's stream cannot be read
		 * again afterwards.
		 */
		public HttpResponseView(HttpResponse delegate) throws IOException {
			this.delegate = Objects.requireNonNull(delegate);
			// A response without an entity gets an empty body.
			if (this.delegate.getEntity() == null) {
				this.body = new byte[0];
			} else {
				try (InputStream is = this.delegate.getEntity().getContent()) {
					this.body = IOUtils.toByteArray(is);
				}
			}
		}

		@Override
		public int getStatusCode() {
			return this.delegate.getStatusLine().getStatusCode();
		}

		@Override
		public boolean containsHeader(String name) {
			return this.delegate.containsHeader(name);
		}

		@Override
		public Header[] getHeaders(String name) {
			return this.delegate.getHeaders(name);
		}

		@Override
		public Optional<? extends Header> getFirstHeader(String name) {
			// The delegate returns null for a missing header; it is mapped to an empty Optional.
			return Optional.ofNullable(this.delegate.getFirstHeader(name));
		}

		@Override
		public Optional<? extends Header> getLastHeader(String name) {
			return Optional.ofNullable(this.delegate.getLastHeader(name));
		}

		@Override
		public Header[] getAllHeaders() {
			return this.delegate.getAllHeaders();
		}

		@Override
		public byte[] getBody() {
			return this.body;
		}
	}
	
	/** Implementation of {@link IRdfRestClient.IHttpResponseView} that wraps an
	 * {@link OAuthResponseMessage}. 
	 */
	public class OAuth1HttpResponseView implements IHttpResponseView {
		
		/** The {@link OAuthResponseMessage} that is being mapped */
		private final OAuthResponseMessage delegate;
		
		/** The entire body of the response, copied in memory after construction. */
		private final byte[] body;
		
		/**
		 * The body stream is consumed and closed here; later reads must use getBody().
		 */
		public OAuth1HttpResponseView(OAuthResponseMessage delegate) throws IOException {
			this.delegate = Objects.requireNonNull(delegate);
			try (InputStream is = this.delegate.getBodyAsStream()) {
				this.body = IOUtils.toByteArray(is);
			}
		}

		@Override
		public int getStatusCode() {
			try {
				return this.delegate.getHttpResponse().getStatusCode();
			} catch (IOException e) {
				// A failure to read the status is reported as -1 instead of an exception, so
				// callers must treat -1 as unknown.
				return -1;
			}
		}

		@Override
		public boolean containsHeader(String name) {
			// A header counts as present only when getHeader returns a non-null value.
			return this.delegate.getHeader(name) != null;
		}

		@Override
		public Header[] getHeaders(String name) {
			// Header names are compared with equalsIgnoreCase, so matching here is case-insensitive.
			List<Header> headers = this.delegate.getHeaders().stream()
					.filter(e -> name.equalsIgnoreCase(e.getKey()))
					.map(e -> (Header) new BasicHeader(e.getKey(), e.getValue()))
					.collect(Collectors.toList());
			return headers.toArray(new Header[headers.size()]);
		}

		@Override
		public Optional<? extends Header> getFirstHeader(String name) {
			// Same case-insensitive filter as getHeaders, keeping the first match in header order.
			return this.delegate.getHeaders().stream()
					.filter(e -> name.equalsIgnoreCase(e.getKey()))
					.map(e -> (Header) new BasicHeader(e.getKey(), e.getValue()))
					.findFirst();
		}

		@Override
		public Optional<? extends Header> getLastHeader(String name) {
			// Relies on getHeader for the last value, unlike getFirstHeader which scans the header
			// list.
			return Optional.ofNullable(this.delegate.getHeader(name))
					.map(val -> new BasicHeader(name, val));
		}

		@Override
		public Header[] getAllHeaders() {
			List<Header> headers = this.delegate.getHeaders().stream()
					.map(e -> new BasicHeader(e.getKey(), e.getValue()))
					.collect(Collectors.toList());
			return headers.toArray(new Header[headers.size()]);
		}

		@Override
		public byte[] getBody() {
			return this.body;
		}
	}
	
	/**
	 * Successful result.
	 */
	public record RdfModelResult(String resourceURL, IHttpResponseView response, Model model) implements IRdfResult {
		
		/**
		 * Only a response with a 2xx status can make a success result.
		 */
		public RdfModelResult(String resourceURL, IHttpResponseView response, Model model) {
			this.resourceURL = Objects.requireNonNull(resourceURL);
			this.response = Objects.requireNonNull(response);
			// checkFromToIndex(200, status, 299) throws IndexOutOfBoundsException unless 200 <=
			// status <= 299, e.g. 204 passes, 304 fails.
			Objects.checkFromToIndex(200, this.response.getStatusCode(), 299);
			this.model = Objects.requireNonNull(model);
		}
		
	}
	
	/**
	 * Result in case of an error.
	 */
	public record RdfErrorResult(String resourceURL, IHttpResponseView response, String message, Exception exception) implements IRdfResult {
		
		/**
		 * The response and exception may be null, e.g. when the request failed before any answer
		 * arrived.
		 */
		public RdfErrorResult(String resourceURL, IHttpResponseView response, String message, Exception exception) {
			this.resourceURL = Objects.requireNonNull(resourceURL);
			this.response = response;
			this.message = Objects.requireNonNull(message);
			this.exception = exception;
		}
		
	}

	/**
	 * Result returned when user authentication should be asked before attempting another HTTP access to the desired
	 * resource.
	 * <ul>
	 * <li>{@link #challenge()} returns the relevant {@link IAuthenticationChallenge} instance;</li>
	 * <li>{@link #friendDescriptor()} returns a {@link FriendDescriptor} for the friend that requested the
	 * authentication;</li>
	 * <li>{@link #resourceURL()} returns the URL of the resource that triggered the authentication.</li>
	 * </ul>
	 */
	public record AuthenticationRequiredResult(String resourceURL, IAuthenticationChallenge challenge, FriendDescriptor friendDescriptor) implements IRdfResult {
		
		/**
		 * All three components are required, so a caller can always start authentication for the
		 * named friend.
		 */
		public AuthenticationRequiredResult(String resourceURL, IAuthenticationChallenge challenge, FriendDescriptor friendDescriptor) {
			this.resourceURL = Objects.requireNonNull(resourceURL);
			this.challenge = Objects.requireNonNull(challenge);
			this.friendDescriptor = Objects.requireNonNull(friendDescriptor);
		}
		
	}

	/**
	 * A mutable {@link IRdfResult} builder implementation that allow creation of specific {@link IRdfResult} instances.
	 * 
	 * @see IRdfResult
	 */
	public final class RdfResultBuilder {
		/** The URL of the resource which retrieval resulted in this {@link IRdfResult result}. */
		private final String resourceURL;

		/** The friend which was targeted by the request for this {@link IRdfResult result}. */
		private final IOAuthFriend friend;

		/** The HTTP response from which we resulted in this {@link IRdfResult result}. */
		private IHttpResponseView response;

		/**
		 * Instances are made only through forResource.
		 */
		private RdfResultBuilder(String resourceURL, IOAuthFriend friend) {
			this.resourceURL = Objects.requireNonNull(resourceURL);
			this.friend = Objects.requireNonNull(friend);
		}

		public static RdfResultBuilder forResource(String resourceURL, IOAuthFriend friend) {
			return new RdfResultBuilder(resourceURL, friend);
		}

		/**
		 * Must be called before success(), which rejects a null response; error() accepts its
		 * absence.
		 */
		public RdfResultBuilder withResponse(IHttpResponseView aResponse) {
			this.response = Objects.requireNonNull(aResponse);
			return this;
		}

		/**
		 * When the request cannot be be performed because an authentication is required, this method allows to build
		 * an {@link IRdfResult} with all relevant data.
		 */
		public AuthenticationRequiredResult build(IAuthenticationChallenge challenge) {
			// Only the friend's key and name are copied into the descriptor; no response is needed
			// for this result.
			return new AuthenticationRequiredResult(resourceURL, challenge, new FriendDescriptor(friend.getKey(), friend.getName()));
		}

		/**
		 * Builds a successful {@link IRdfResult}.
		 */
		public RdfModelResult success(Model model) {
			// Throws NullPointerException if withResponse was not called, or
			// IndexOutOfBoundsException on a non-2xx status.
			return new RdfModelResult(resourceURL, response, model);
		}

		/**
		 * Builds a failed {@link IRdfResult}.
		 */
		public RdfErrorResult error(String message, Exception exception) {
			// A null message becomes the text "null" rather than failing the record's null check.
			return new RdfErrorResult(resourceURL, response, String.valueOf(message), exception);
		}

		/**
		 * Builds a failed {@link IRdfResult}.
		 */
		public RdfErrorResult error(String message) {
			// Same as above with no exception attached.
			return new RdfErrorResult(resourceURL, response, String.valueOf(message), null);
		}
	}
}
