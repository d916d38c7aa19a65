/*
 * Answers selected write and scheduling endpoints with 404 and a plain-text message while the
 * global configuration lock is on, and passes every request through when it is off. The allow list
 * is checked first by URI substring and wins over the block list. Block entries are then tried in
 * order, and the first match writes the response without calling the chain.
 */
package com.nordeno.identity.backend.filters;

import com.nordeno.identity.backend.components.MatchStudioGlobalConfiguration;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
public class ConfigurationLockedEndpointFilter extends OncePerRequestFilter {

  /**
   * Each entry is an optional HTTP method plus '|' and one or more comma-separated fragments. A
   * request matches when its method equals the given one and its URI contains every fragment, so
   * 'PUT|rs/index,start' blocks PUT /rs/index/12/start but not PUT /rs/index/12.
   */
  private static final String[] DISABLED_ENDPOINTS = {
    "/rs/stopwords",
    "/rs/overrides/token",
    "/rs/scheduler",
    "POST|/rs/match-config",
    "PUT|/rs/match-config",
    "DELETE|/rs/match-config",
    "POST|/rs/index",
    "PUT|rs/index,start",
    "PUT|rs/index/refresh",
    "DELETE|/rs/index",
    "POST|/rs/ingest",
    "PUT|/rs/ingest",
    "DELETE|/rs/ingest"
  };
  /**
   * Checked before the block list, so POST /rs/ingest/evaluate passes even though POST|/rs/ingest
   * would otherwise block it.
   */
  private static final String[] ALLOWED_ENDPOINTS = {
    "/rs/ingest/evaluate", "/rs/index/esIndex", "/rs/index/item"
  };

  private final MatchStudioGlobalConfiguration matchStudioGlobalConfiguration;

  public ConfigurationLockedEndpointFilter(
      MatchStudioGlobalConfiguration matchStudioGlobalConfiguration) {
    this.matchStudioGlobalConfiguration = matchStudioGlobalConfiguration;
  }

  @Override
  protected void doFilterInternal(
      HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
      throws ServletException, IOException {

    // The lock status is read on every request rather than held in this filter.
    if (!matchStudioGlobalConfiguration.getConfigurationLockStatus().isEnabled()) {
      filterChain.doFilter(request, response);
      return;
    }

    for (String endpoint : ALLOWED_ENDPOINTS) {
      if (request.getRequestURI().contains(endpoint)) {
        filterChain.doFilter(request, response);
        return;
      }
    }

    for (String endpoint : DISABLED_ENDPOINTS) {
      String path = endpoint;
      if (endpoint.contains("|")) {
        String[] parts = endpoint.split("\\|");
        String method = parts[0];
        path = parts[1];

        // An entry without '|' applies to any method.
        if (!method.equals(request.getMethod())) {
          continue;
        }
      }

      // A single fragment gives a one-element array, so plain entries work as one substring test.
      String[] paths = path.split(",");
      boolean match = true;
      for (String p : paths) {
        if (!request.getRequestURI().contains(p)) {
          match = false;
          break;
        }
      }

      if (match) {
        response.setStatus(HttpStatus.NOT_FOUND.value());
        response
            .getWriter()
            .println("This endpoint is disabled when the Configuration Lock is enabled.");
        return;
      }
    }

    filterChain.doFilter(request, response);
  }
}
