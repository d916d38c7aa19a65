/*
 * Runs ahead of other filters at highest precedence. For requests without the header, it wraps
 * both request and response so the WWW-Authenticate rewrite happens at whichever point comes
 * first: the response being committed, an include through a dispatcher taken from the wrapped
 * request, or the end of the chain in the finally block. After the commit hook runs,
 * disableOnResponseCommitted turns later writeHeaders calls into no-ops, so the finally block does
 * not rewrite the headers again. Requests that carry the header pass through unwrapped.
 */
package fr.brarivan.perseus.server.app.filter;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpHeaders;
import org.springframework.security.web.util.OnCommittedResponseWrapper;
import org.springframework.stereotype.Component;

/**
 * Removes "Basic" challenges from the WWW-Authenticate response headers of requests that do not carry the
 * x-perseus-client header.
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE)
public class RemoveBasicChallengeFilter implements Filter {

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse resp  = (HttpServletResponse) response;
		// Only the header's presence is checked; any value, even an empty one, skips the rewrite.
		if (req.getHeader("x-perseus-client") == null) {
			HeaderWriterResponse headerWriterResponse = new HeaderWriterResponse(resp);
			HeaderWriterRequest headerWriterRequest = new HeaderWriterRequest(req, headerWriterResponse);
			try {
				chain.doFilter(headerWriterRequest, headerWriterResponse);
			} finally {
				// The finally block also runs when the chain throws, and it covers responses that
				// were never committed during the chain.
				headerWriterResponse.writeHeaders();
			}
		} else {
			chain.doFilter(req, resp);
		}
	}

	private static class HeaderWriterResponse extends OnCommittedResponseWrapper {

		HeaderWriterResponse(HttpServletResponse response) {
			super(response);
		}

		@Override
		protected void onResponseCommitted() {
			// Rewrite first, then disable, so the later call from the filter's finally block
			// returns early.
			this.writeHeaders();
			this.disableOnResponseCommitted();
		}

		protected void writeHeaders() {
			if (this.isDisableOnResponseCommitted()) {
				return;
			}
			removeBasicChallenge(getHttpResponse());
		}

		private void removeBasicChallenge(HttpServletResponse response) {
			Collection<String> wwwAuthHeader = response.getHeaders(HttpHeaders.WWW_AUTHENTICATE);
			if (wwwAuthHeader != null && !wwwAuthHeader.isEmpty()) {
				// Collects the WWW-Authenticate values to keep, despite the name.
				List<String> newCookieHeaders = new ArrayList<>();
				// Null and blank values are dropped along with the Basic ones.
				wwwAuthHeader.stream().filter(s -> s != null && !s.isBlank()).forEach(h -> {
					// Case-insensitive prefix test that includes the space: "Basic realm=a" and
					// "BASIC realm=a" are removed, "Bearer x" is kept, and a bare "Basic" without
					// parameters is kept because it has no trailing space.
					if (!h.toLowerCase().startsWith("basic ")) {
						newCookieHeaders.add(h);
					}
				});

				boolean first = true;
				if (newCookieHeaders.isEmpty()) {
					// When every value was removed, the header stays present but with an empty
					// value.
					response.setHeader(HttpHeaders.WWW_AUTHENTICATE, "");
				} else {
					for (String newHeader : newCookieHeaders) {
						if (first) {
							// The first setHeader replaces all existing values and the rest are
							// appended; for example ["Basic realm=a", "Bearer x", "Negotiate"]
							// ends as "Bearer x" followed by "Negotiate".
							response.setHeader(HttpHeaders.WWW_AUTHENTICATE, newHeader);
							first = false;
						} else {
							response.addHeader(HttpHeaders.WWW_AUTHENTICATE, newHeader);
						}
					}
				}
			}
		}

		private HttpServletResponse getHttpResponse() {
			return (HttpServletResponse) getResponse();
		}
	}

	private static class HeaderWriterRequest extends HttpServletRequestWrapper {

		private final HeaderWriterResponse response;

		HeaderWriterRequest(HttpServletRequest request, HeaderWriterResponse response) {
			super(request);
			this.response = response;
		}

		@Override
		public RequestDispatcher getRequestDispatcher(String path) {
			// Every dispatcher handed out is wrapped, so an include can rewrite the headers before
			// the included resource runs.
			return new HeaderWriterRequestDispatcher(super.getRequestDispatcher(path), this.response);
		}

	}

	private static class HeaderWriterRequestDispatcher implements RequestDispatcher {

		private final RequestDispatcher delegate;

		private final HeaderWriterResponse response;

		HeaderWriterRequestDispatcher(RequestDispatcher delegate, HeaderWriterResponse response) {
			this.delegate = delegate;
			this.response = response;
		}

		@Override
		public void forward(ServletRequest request, ServletResponse resp) throws ServletException, IOException {
			// Forward is passed through unchanged; the rewrite then happens on commit or in the
			// filter's finally block.
			this.delegate.forward(request, resp);
		}

		@Override
		public void include(ServletRequest request, ServletResponse resp) throws ServletException, IOException {
			// Headers must be rewritten before an include, since the included resource cannot change them
			this.response.onResponseCommitted();
			this.delegate.include(request, resp);
		}
	}
}
