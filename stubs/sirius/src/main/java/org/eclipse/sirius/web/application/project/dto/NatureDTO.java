// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.application.project.dto;

/**
 * A nature of a project as GraphQL gives it.
 */
public record NatureDTO(String name) {
}
