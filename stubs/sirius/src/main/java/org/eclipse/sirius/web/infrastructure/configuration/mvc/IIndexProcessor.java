// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.infrastructure.configuration.mvc;

import org.springframework.web.servlet.function.ServerRequest;

/**
 * Changes the index page before it is served.
 */
public interface IIndexProcessor {

    String process(ServerRequest request, String indexHtml);
}
