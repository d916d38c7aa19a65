/*
 * Record keyed by an object id that maps each link type URI to its add and delete changes, with a
 * flag for backlinks. Construction fails unless an id and a non-empty map are given.
 */
package fr.brarivan.perseus.server.oslc.dto;

import java.net.URI;
import java.util.Map;
import java.util.Objects;

/**
 * Describes the link changes to perform on a single ModelObject.
 */
public record ModelObjectLinkChangesDescriptor(String objectId, String objectLabel, Map<URI, LinkChangesOfSingleType> linkChangesByLinkTypeUri, boolean ignoreBacklinks) {

    public ModelObjectLinkChangesDescriptor(String objectId, String objectLabel, Map<URI, LinkChangesOfSingleType> linkChangesByLinkTypeUri, boolean ignoreBacklinks) {
        this.objectId = Objects.requireNonNull(objectId);
        // The label is the only component allowed to be null.
        this.objectLabel = objectLabel;
        this.linkChangesByLinkTypeUri = Objects.requireNonNull(linkChangesByLinkTypeUri);

        // This check runs after the null check, so a null map raises NullPointerException and an
        // empty map raises IllegalArgumentException.
        if (linkChangesByLinkTypeUri.isEmpty()) {
            throw new IllegalArgumentException("The list of links must not be empty.");
        }

        this.ignoreBacklinks = ignoreBacklinks;
    }

}
