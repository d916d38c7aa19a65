// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.core;

import java.util.List;
import java.util.Objects;

/**
 * What is known of a representation without building it.
 */
public record RepresentationMetadata(String id, String kind, String label, String descriptionId, List<String> iconURLs) {

    public static Builder newRepresentationMetadata(String id) {
        return new Builder(id);
    }

    /**
     * Builds a {@link RepresentationMetadata}.
     */
    public static final class Builder {

        private final String id;

        private String kind;

        private String label;

        private String descriptionId;

        private List<String> iconURLs = List.of();

        private Builder(String id) {
            this.id = Objects.requireNonNull(id);
        }

        public Builder kind(String kind) {
            this.kind = Objects.requireNonNull(kind);
            return this;
        }

        public Builder label(String label) {
            this.label = Objects.requireNonNull(label);
            return this;
        }

        public Builder descriptionId(String descriptionId) {
            this.descriptionId = Objects.requireNonNull(descriptionId);
            return this;
        }

        public Builder iconURLs(List<String> iconURLs) {
            this.iconURLs = Objects.requireNonNull(iconURLs);
            return this;
        }

        public RepresentationMetadata build() {
            return new RepresentationMetadata(this.id, this.kind, this.label, this.descriptionId, this.iconURLs);
        }
    }
}
