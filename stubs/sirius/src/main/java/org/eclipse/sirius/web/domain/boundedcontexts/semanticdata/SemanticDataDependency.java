// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.domain.boundedcontexts.semanticdata;

import java.util.UUID;

import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.data.relational.core.mapping.Table;

/**
 * Other semantic data that semantic data depends on.
 */
@Table("semantic_data_dependency")
public record SemanticDataDependency(AggregateReference<SemanticData, UUID> dependencySemanticDataId) {
}
