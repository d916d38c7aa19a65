/*
 * Immutable record that groups, for one OSLC link type, the link targets to add and the link
 * targets to delete.
 */
package fr.brarivan.perseus.server.oslc.dto;

import fr.brarivan.perseus.server.oslc.api.graphql.OslcLinkTarget;
import fr.brarivan.perseus.server.oslc.api.graphql.OslcLinkType;

import java.util.Collection;
import java.util.Objects;

public record LinkChangesOfSingleType(OslcLinkType linkType, Collection<OslcLinkTarget> adds, Collection<OslcLinkTarget> deletes) {

    /**
     * Each component must be non-null or a NullPointerException is thrown. Empty add or delete
     * collections are accepted, and they are stored as passed.
     */
    public LinkChangesOfSingleType(OslcLinkType linkType, Collection<OslcLinkTarget> adds, Collection<OslcLinkTarget> deletes) {
        this.linkType = Objects.requireNonNull(linkType);
        this.adds = Objects.requireNonNull(adds);
        this.deletes = Objects.requireNonNull(deletes);
    }

}
