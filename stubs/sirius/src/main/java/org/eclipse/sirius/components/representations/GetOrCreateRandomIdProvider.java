// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.representations;

import java.util.UUID;
import java.util.function.Function;

/**
 * Gives the id found in the "id" variable, or a new random one.
 */
public class GetOrCreateRandomIdProvider implements Function<VariableManager, String> {

    public static final String PREVIOUS_REPRESENTATION_ID = "id";

    @Override
    public String apply(VariableManager variableManager) {
        return variableManager.get(PREVIOUS_REPRESENTATION_ID, String.class).orElseGet(() -> UUID.randomUUID().toString());
    }
}
