/*
 * Holds one icon URL copied into a metadata snapshot; the compact constructor rejects a null URL.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history;

import java.util.Objects;

import org.springframework.data.relational.core.mapping.Table;

@Table("representation_metadata_icon_url_snapshot")
public record RepresentationIconURLSnapshot(String url) {

    public RepresentationIconURLSnapshot {
        Objects.requireNonNull(url);
    }

}
