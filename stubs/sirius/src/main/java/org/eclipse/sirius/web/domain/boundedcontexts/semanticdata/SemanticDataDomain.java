// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.domain.boundedcontexts.semanticdata;

import org.springframework.data.relational.core.mapping.Table;

/**
 * A domain (metamodel URI) used by semantic data.
 */
@Table("semantic_data_domain")
public record SemanticDataDomain(String uri) {
}
