// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.domain.boundedcontexts.project;

import org.springframework.data.relational.core.mapping.Table;

/**
 * A nature of a project, stored by name.
 */
@Table("nature")
public record Nature(String name) {
}
