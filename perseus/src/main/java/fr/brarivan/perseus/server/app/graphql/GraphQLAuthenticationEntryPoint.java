/*
 * Answers unauthenticated API requests with a 401 status, a Basic challenge header and a small
 * JSON body that reports the failure message. The realm is fixed when the bean's properties are
 * set, before any request reaches commence.
 */
package fr.brarivan.perseus.server.app.graphql;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;

import org.springframework.http.HttpStatus;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.www.BasicAuthenticationEntryPoint;
import org.springframework.stereotype.Component;

/**
 * Authentication entry point to use in the API to support HTTP Basic Auth.
 */
@Component
public class GraphQLAuthenticationEntryPoint extends BasicAuthenticationEntryPoint {

	@Override
	public void commence(final HttpServletRequest request, final HttpServletResponse response, AuthenticationException authEx) throws IOException {
		// The realm is quoted as the Basic scheme requires, giving Basic realm="Perseus API".
		response.addHeader("WWW-Authenticate", "Basic realm=\"" + getRealmName() + "\"");
		response.setStatus(HttpStatus.UNAUTHORIZED.value());
		PrintWriter writer = response.getWriter();
		writer.print("{\"authenticated\":false,\"message\":\"");
		if (authEx != null && authEx.getMessage() != null) {
			// Backslashes are doubled before quotes are escaped, so the backslashes added for
			// quotes are not doubled again. A message a"b becomes a\"b inside the JSON string.
			String msg = authEx.getMessage().replace("\\", "\\\\").replace("\"", "\\\"");
			writer.print(msg);
		} else {
			writer.print("<no message>");
		}
		writer.println("\"}");
	}

	@Override
	public void afterPropertiesSet() {
		// The realm is set before the parent check runs, because that check requires a realm name.
		setRealmName("Perseus API");
		super.afterPropertiesSet();
	}
}
