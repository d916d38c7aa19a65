// Stand-in for the matching library's parameter universe reference (not served by any registry).
package com.basistech.names.parameters;

/** A named set of matching parameters stored in the search cluster. */
public class ParameterUniverse {
    private final String name;

    public ParameterUniverse(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
