/*
 * A servlet filter, run once per request, that looks up the user named in the Spring Security
 * context and stamps the current time as that user's last activity before passing the request on.
 * The repository is read on every authenticated request, but a save happens only when the stored
 * time is missing or older than the minimum interval. A runtime failure in the lookup or the save
 * is logged and swallowed, so tracking problems do not fail the request.
 */
package com.nordeno.identity.backend.filters;

import com.nordeno.identity.data.repositories.MatchStudioUserRepository;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.ZonedDateTime;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Records when each signed-in user was last active (MatchStudioUserEntity.lastActive), at most
 * once a minute per user. Users that are not stored (the automatic admin) are skipped.
 */
@Slf4j
@Component
public class UserActivityTrackingFilter extends OncePerRequestFilter {

    private static final long MIN_SECONDS_BETWEEN_UPDATES = 60;

    private final MatchStudioUserRepository matchStudioUserRepository;

    public UserActivityTrackingFilter(final MatchStudioUserRepository matchStudioUserRepository) {
        this.matchStudioUserRepository = matchStudioUserRepository;
    }

    @Override
    protected void doFilterInternal(final HttpServletRequest request, final HttpServletResponse response,
                                    final FilterChain filterChain) throws ServletException, IOException {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication != null && authentication.isAuthenticated() && authentication.getName() != null) {
            try {
                ZonedDateTime now = ZonedDateTime.now();
                // The comparison is strict. With a last activity of 10:00:30 the threshold is
                // 10:01:30, so a request at 10:01:00 or at exactly 10:01:30 saves nothing, while
                // one at 10:01:31 saves.
                matchStudioUserRepository.findByUsername(authentication.getName())
                    .filter(user -> user.getLastActive() == null
                        || user.getLastActive().plusSeconds(MIN_SECONDS_BETWEEN_UPDATES).isBefore(now))
                    .ifPresent(user -> {
                        // Reuses the same now that the filter tested, so the stored time matches
                        // the time that was checked.
                        user.setLastActive(now);
                        matchStudioUserRepository.save(user);
                    });
            } catch (RuntimeException e) {
                log.warn("Could not record user activity: {}", e.getMessage());
            }
        }
        // Sits outside the try, so a tracking failure caught above still lets the request continue
        // down the chain.
        filterChain.doFilter(request, response);
    }
}
