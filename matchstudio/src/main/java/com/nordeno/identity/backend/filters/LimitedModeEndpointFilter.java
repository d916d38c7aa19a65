/*
 * While limited mode is on, limits calls under /rs/ to an allow list of method-and-path prefixes
 * and answers the rest with a JSON error body. Outside limited mode, and for paths outside /rs/ or
 * under /rs/mode and /rs/info, requests pass untouched. An expired limited installation gets 403
 * with error EXPIRED on any other /rs/ call, before the allow list is consulted.
 */
package com.nordeno.identity.backend.filters;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nordeno.identity.backend.components.MatchStudioGlobalConfiguration;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
public class LimitedModeEndpointFilter extends OncePerRequestFilter {

  // Allowed method|path prefixes
  private static final Set<String> ALLOWED_ENDPOINTS =
      Set.of(
          "GET|/rs/stopwords",
          "GET|/rs/overrides",
          "GET|/rs/match-config",
          "GET|/rs/server",
          "PUT|/rs/server/select",
          "PUT|/rs/server/refresh",
          "PUT|/rs/server/complete",
          "GET|/rs/project",
          "PUT|/rs/project",
          "POST|/rs/project",
          "DELETE|/rs/project",
          "POST|/rs/ingest",
          "GET|/rs/ingest",
          "PUT|/rs/ingest",
          "DELETE|/rs/ingest",
          "POST|/rs/index",
          "GET|/rs/index",
          "PUT|/rs/index",
          "DELETE|/rs/index",
          "POST|/rs/batch-search",
          "GET|/rs/batch-search",
          "PUT|/rs/batch-search",
          "DELETE|/rs/batch-search",
          "POST|/rs/accuracy",
          "GET|/rs/accuracy",
          "PUT|/rs/accuracy",
          "DELETE|/rs/accuracy",
          "POST|/rs/search",
          "GET|/rs/logout",
          "GET|/rs/info",
          "GET|/rs/health",
          "POST|/rs/pairwise",
          "POST|/rs/record-compare",
          "GET|/rs/record-compare",
          "PUT|/rs/record-compare",
          "DELETE|/rs/record-compare",
          "GET|/rs/usage",
          "GET|/rs/usage/listen",
          "GET|/rs/user",
          "POST|/rs/user",
          "PUT|/rs/user",
          "DELETE|/rs/user");

  private final MatchStudioGlobalConfiguration matchStudioGlobalConfiguration;
  /**
   * Used only to serialize the one-key error map.
   */
  private final ObjectMapper objectMapper = new ObjectMapper();

  public LimitedModeEndpointFilter(
      final MatchStudioGlobalConfiguration matchStudioGlobalConfiguration) {
    this.matchStudioGlobalConfiguration = matchStudioGlobalConfiguration;
  }

  @Override
  protected void doFilterInternal(
      final HttpServletRequest request,
      final HttpServletResponse response,
      final FilterChain filterChain)
      throws ServletException, IOException {

    if (!matchStudioGlobalConfiguration.isInLimitedMode()) {
      filterChain.doFilter(request, response);
      return;
    }

    String requestURI = request.getRequestURI();
    // These exemptions come before the expiry check, so mode switching and info stay reachable
    // after expiry.
    if (!requestURI.startsWith("/rs/")
        || requestURI.startsWith("/rs/mode")
        || requestURI.startsWith("/rs/info")) {
      filterChain.doFilter(request, response);
      return;
    }

    if (matchStudioGlobalConfiguration.hasLimitedMatchStudioExpired()) {
      sendJsonErrorResponse(response, HttpStatus.FORBIDDEN, "EXPIRED");
      return;
    }

    // getRequestURI excludes the query string, so GET /rs/usage/listen?x=1 yields
    // 'GET|/rs/usage/listen' and parameters never affect the prefix match.
    String requestKey = request.getMethod() + "|" + request.getRequestURI();

    boolean isAllowed = ALLOWED_ENDPOINTS.stream().anyMatch(requestKey::startsWith);
    // An allowed endpoint is still refused when type=rni_address is present; a missing type
    // parameter gives null and does not block.
    if (isAllowed && !"rni_address".equals(request.getParameter("type"))) {
      filterChain.doFilter(request, response);
      return;
    }

    // Unlisted endpoints get 404, the same status as a route that does not exist.
    sendJsonErrorResponse(response, HttpStatus.NOT_FOUND, "Endpoint is not available");
  }

  private void sendJsonErrorResponse(
      HttpServletResponse response, HttpStatus httpStatus, String message) throws IOException {
    // Content type and status are set before the body is written, because they cannot change once
    // the response is committed; a body looks like {"error":"EXPIRED"}.
    response.setContentType("application/json");
    response.setStatus(httpStatus.value());
    response.getWriter().write(objectMapper.writeValueAsString(Map.of("error", message)));
  }
}
