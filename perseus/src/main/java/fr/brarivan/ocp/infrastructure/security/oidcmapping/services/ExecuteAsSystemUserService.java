/*
 * Runs a supplied action with the security context switched to the account loaded under the
 * username "system", then puts the caller's saved context back. The restore happens in the finally
 * block, so it runs whether the action succeeds, the action throws or the system account lookup
 * fails.
 */
package fr.brarivan.ocp.infrastructure.security.oidcmapping.services;

import java.util.Objects;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

@Service
public class ExecuteAsSystemUserService {

    private final UserDetailsService userDetailsService;
    private final Logger logger = LoggerFactory.getLogger(ExecuteAsSystemUserService.class);

    public ExecuteAsSystemUserService(UserDetailsService userDetailsService) {
        this.userDetailsService = Objects.requireNonNull(userDetailsService);
    }

    /**
     * Returns the action's result, or null when the system account cannot be found; in that case
     * the action is never run. Exceptions thrown by the action itself are not caught and propagate
     * after the context is restored.
     */
    public <T> T execute(Supplier<T> action) {
        // Let's log in as system and update the security context
        SecurityContext currentSecurityContext = SecurityContextHolder.getContext();
        try {
            UserDetails userDetails = this.userDetailsService.loadUserByUsername("system");
            // A fresh context is built instead of setting authentication on the current one. The
            // current object is the one saved for restoration, so changing it would leave the
            // system identity in place afterwards.
            SecurityContext securityContext = SecurityContextHolder.createEmptyContext();
            if (this.logger.isTraceEnabled()) {
                this.logger.trace("System Account retrieved");
            }

            // The three-argument constructor produces a token already marked as authenticated,
            // carrying the system account's authorities.
            UsernamePasswordAuthenticationToken authentication = new UsernamePasswordAuthenticationToken(userDetails,
                    userDetails.getPassword(), userDetails.getAuthorities());
            securityContext.setAuthentication(authentication);

            SecurityContextHolder.setContext(securityContext);
            if (this.logger.isTraceEnabled()) {
                this.logger.trace("SecurityContext updated");
            }

            return action.get();
        } catch (UsernameNotFoundException exception) {
            this.logger.warn("System user not found: {}", exception.getMessage());
        } finally {
            // revert the context to the original context
            SecurityContextHolder.setContext(currentSecurityContext);
        }
        return null;
    }


}
