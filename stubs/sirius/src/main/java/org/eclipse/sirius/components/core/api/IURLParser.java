// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.core.api;

import java.util.List;
import java.util.Map;

/**
 * Reads the query parameters of a representation URL.
 */
public interface IURLParser {

    Map<String, List<String>> getParameterValues(String url);
}
