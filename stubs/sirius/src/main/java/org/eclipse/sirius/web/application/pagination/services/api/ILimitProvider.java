// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.application.pagination.services.api;

import java.util.Optional;

/**
 * Gives the number of elements of a page from the relay pagination arguments.
 */
public interface ILimitProvider {

    int getLimit(int defaultLimit, Optional<Integer> first, Optional<Integer> last, Optional<String> after, Optional<String> before);
}
