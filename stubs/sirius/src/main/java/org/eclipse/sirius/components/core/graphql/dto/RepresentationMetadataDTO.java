// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.core.graphql.dto;

/**
 * The metadata of a representation as GraphQL gives it.
 */
public record RepresentationMetadataDTO(String id, String label, String kind, String descriptionId) {
}
