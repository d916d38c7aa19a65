// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.collaborative.api;

import java.util.List;

/**
 * Looks for stored representations.
 */
public interface IRepresentationSearchService {

    boolean existByIdAndKind(String representationId, List<String> kinds);
}
