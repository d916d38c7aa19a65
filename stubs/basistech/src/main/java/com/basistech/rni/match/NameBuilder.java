// Stand-in for the matching library's name builder (not served by any registry).
package com.basistech.rni.match;

/** Builds a {@link Name}: {@code NameBuilder.data("...").entityType(type).build()}. */
public final class NameBuilder {
    private final String data;
    private int entityType;

    private NameBuilder(String data) {
        this.data = data;
    }

    public static NameBuilder data(String data) {
        return new NameBuilder(data);
    }

    public NameBuilder entityType(int entityType) {
        this.entityType = entityType;
        return this;
    }

    public Name build() {
        return new Name(data, entityType);
    }
}
