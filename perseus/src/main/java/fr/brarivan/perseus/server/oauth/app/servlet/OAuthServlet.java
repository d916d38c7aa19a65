package fr.brarivan.perseus.server.oauth.app.servlet;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.oauth.OAuth;
import net.oauth.OAuthMessage;
import net.oauth.OAuthProblemException;

/**
 * Reads OAuth 1 messages from, and writes OAuth problems to, jakarta servlet requests and responses
 * (the net.oauth library's own servlet helper only knows the javax servlet API).
 */
public final class OAuthServlet {

	private OAuthServlet() {
	}

	/**
	 * The message of a request: its method, its URL (the request URL without query when url is
	 * null), the OAuth parameters of its Authorization header, its query and form parameters, and
	 * its headers.
	 */
	public static OAuthMessage getMessage(HttpServletRequest request, String url) {
		final String requestURL = url != null ? url : request.getRequestURL().toString();
		final List<OAuth.Parameter> parameters = new ArrayList<>();
		for (String authorization : Collections.list(request.getHeaders("Authorization"))) {
			for (OAuth.Parameter parameter : OAuthMessage.decodeAuthorization(authorization)) {
				if (!"realm".equalsIgnoreCase(parameter.getKey())) {
					parameters.add(parameter);
				}
			}
		}
		for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
			for (String value : entry.getValue()) {
				parameters.add(new OAuth.Parameter(entry.getKey(), value));
			}
		}
		final OAuthMessage message = new OAuthMessage(request.getMethod(), requestURL, parameters);
		for (String name : Collections.list(request.getHeaderNames())) {
			for (String value : Collections.list(request.getHeaders(name))) {
				message.getHeaders().add(new OAuth.Parameter(name, value));
			}
		}
		return message;
	}

	/**
	 * Writes an OAuth problem as its HTTP status, a WWW-Authenticate header of the realm and the
	 * oauth_* parameters, and the same parameters form-encoded in the body. Other exceptions are
	 * rethrown.
	 */
	public static void handleException(HttpServletResponse response, Exception e, String realm)
			throws IOException, ServletException {
		if (e instanceof OAuthProblemException problem) {
			Object status = problem.getParameters().get(OAuthProblemException.HTTP_STATUS_CODE);
			if (status == null) {
				status = OAuth.Problems.TO_HTTP_CODE.get(problem.getProblem());
			}
			response.setStatus(status == null ? HttpServletResponse.SC_BAD_REQUEST : Integer.parseInt(status.toString()));
			final List<OAuth.Parameter> parameters = new ArrayList<>();
			for (Map.Entry<String, Object> entry : problem.getParameters().entrySet()) {
				if (entry.getKey().startsWith("oauth_") && entry.getValue() != null) {
					parameters.add(new OAuth.Parameter(entry.getKey(), entry.getValue().toString()));
				}
			}
			response.addHeader("WWW-Authenticate", new OAuthMessage(null, null, parameters).getAuthorizationHeader(realm));
			response.setContentType(OAuth.FORM_ENCODED);
			response.getOutputStream().write(OAuth.formEncode(parameters).getBytes(OAuth.ENCODING));
		} else if (e instanceof IOException ioe) {
			throw ioe;
		} else {
			throw new ServletException(e);
		}
	}
}
