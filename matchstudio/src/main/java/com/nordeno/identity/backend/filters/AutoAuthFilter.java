/*
 * Gives each request it filters an administrator principal when the Spring Security context holds
 * no authentication, so the request runs with ROLE_ADMIN without any login step. A request that
 * already carries an authentication is passed along unchanged.
 */
package com.nordeno.identity.backend.filters;

import com.nordeno.identity.backend.components.MatchStudioUserDetails;
import com.nordeno.identity.common.enums.MatchStudioRole;
import com.nordeno.identity.data.entities.MatchStudioUserEntity;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.List;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

public class AutoAuthFilter extends OncePerRequestFilter {

  @Override
  protected void doFilterInternal(
      final HttpServletRequest request,
      final HttpServletResponse response,
      final FilterChain filterChain)
      throws ServletException, IOException {

    // Acts only when nothing earlier has set an authentication, so an existing login is never
    // replaced.
    if (SecurityContextHolder.getContext().getAuthentication() == null) {

      List<GrantedAuthority> authorities =
          List.of(new SimpleGrantedAuthority(MatchStudioRole.ROLE_ADMIN.name()));

      // The entity exists only in memory for this principal, with the fixed id -2 and an empty
      // password that this filter never checks.
      MatchStudioUserEntity userEntity =
          MatchStudioUserEntity.builder()
              .id(-2L)
              .username("match_studio_auto_admin")
              .password("")
              .disabled(false)
              .role(MatchStudioRole.ROLE_ADMIN)
              .displayName("Administrator")
              .lastActive(ZonedDateTime.now())
              .isTemporaryPassword(false)
              .build();

      MatchStudioUserDetails user = new MatchStudioUserDetails(userEntity, null);

      // The three-argument constructor with an authority list yields a token already marked
      // authenticated, with a null credential.
      UsernamePasswordAuthenticationToken token =
          new UsernamePasswordAuthenticationToken(user, null, authorities);

      SecurityContextHolder.getContext().setAuthentication(token);

      // Ensure a session gets created for the auto-authenticated user
      request.getSession(true);
    }

    // Reached for each request, whether or not an authentication was set above.
    filterChain.doFilter(request, response);
  }
}
