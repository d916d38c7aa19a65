// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.domain.boundedcontexts.semanticdata.repositories;

import java.util.UUID;

import org.eclipse.sirius.web.domain.boundedcontexts.semanticdata.SemanticData;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.stereotype.Repository;

/**
 * Stores semantic data with their documents.
 */
@Repository
public interface ISemanticDataRepository extends ListCrudRepository<SemanticData, UUID> {
}
