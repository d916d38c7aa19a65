package fr.brarivan.perseus.server.app.config;

import org.eclipse.sirius.web.infrastructure.configuration.mvc.IBackendPathPredicate;
import org.springframework.stereotype.Component;

/**
 * Use this predicate to prevent Sirius Web frontend from adding various entry points
 */
@Component
public class PerseusPathPredicate implements IBackendPathPredicate {

	@Override
	public boolean isBackendPath(String path) {
		// Returning true keeps the frontend from serving its own pages for these prefixes, so the
		// requests reach the backend controllers.
		return path.startsWith("/oslc/")
				// @formatter:off
				|| path.startsWith("/oauth/request/")
				|| path.startsWith("/image/"); // prevent access to document images via
												// static resources
	}

}
