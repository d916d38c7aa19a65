// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.domain.boundedcontexts.representationdata;

import org.springframework.data.relational.core.mapping.Table;

/**
 * The URL of an icon of a representation.
 */
@Table("representation_icon_url")
public record RepresentationIconURL(String url) {
}
