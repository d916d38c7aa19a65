// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.representations;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The named variables that the providers of a description read while a representation is built.
 */
public class VariableManager {

    /** The name of the variable holding the current object. */
    public static final String SELF = "self";

    private final Map<String, Object> variables = new HashMap<>();

    /** A new manager holding, at first, the variables of this one. */
    public VariableManager createChild() {
        VariableManager child = new VariableManager();
        child.variables.putAll(this.variables);
        return child;
    }

    public void put(String name, Object value) {
        this.variables.put(name, value);
    }

    public Map<String, Object> getVariables() {
        return this.variables;
    }

    public <T> Optional<T> get(String name, Class<T> type) {
        return Optional.ofNullable(this.variables.get(name)).filter(type::isInstance).map(type::cast);
    }
}
