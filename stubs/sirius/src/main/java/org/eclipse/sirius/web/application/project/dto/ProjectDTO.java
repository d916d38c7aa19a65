// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.application.project.dto;

import java.util.List;

/**
 * A project as GraphQL gives it.
 */
public record ProjectDTO(String id, String name, List<NatureDTO> natures) {
}
