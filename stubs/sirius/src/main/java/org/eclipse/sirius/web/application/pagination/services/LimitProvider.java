// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.application.pagination.services;

import java.util.Optional;

import org.eclipse.sirius.web.application.pagination.services.api.ILimitProvider;
import org.springframework.stereotype.Service;

/**
 * Takes "first" when paging forward, "last" when paging backward, else the default.
 */
@Service
public class LimitProvider implements ILimitProvider {

    @Override
    public int getLimit(int defaultLimit, Optional<Integer> first, Optional<Integer> last, Optional<String> after, Optional<String> before) {
        Optional<Integer> limit = first;
        if (before.isPresent() || (after.isEmpty() && first.isEmpty())) {
            limit = last.or(() -> first);
        }
        return limit.filter(value -> value > 0).orElse(defaultLimit);
    }
}
