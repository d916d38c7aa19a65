/*
 * Marks further URL prefixes as backend paths, which the CSP filter then skips.
 */
package fr.brarivan.perseus.server.app.configuration;

import org.eclipse.sirius.web.infrastructure.configuration.mvc.IBackendPathPredicate;
import org.springframework.stereotype.Component;

@Component
public class PerseusPathPredicate implements IBackendPathPredicate {
    @Override
    public boolean isBackendPath(String path) {
        // Each prefix includes its trailing slash, so /oslc alone does not match.
        return path.startsWith("/oslc/") || path.startsWith("/oauth/request/") || path.startsWith("/image/");
    }
}
