/*
 * Hands the current thread's Spring Security Authentication to the viewer framework as the viewer
 * object, so viewer-based lookups see the logged-in principal.
 */
package fr.brarivan.ocp.application.account.services;

import org.eclipse.sirius.web.application.viewer.services.api.IViewerProvider;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * Provides the connected user as viewer.
 *
 */
@Service
public class AuthenticationViewerProvider implements IViewerProvider {

    @Override
    public Object getViewer() {
        return SecurityContextHolder.getContext().getAuthentication();
    }

}
