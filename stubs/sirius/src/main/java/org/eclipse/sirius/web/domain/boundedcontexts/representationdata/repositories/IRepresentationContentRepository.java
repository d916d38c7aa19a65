// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.domain.boundedcontexts.representationdata.repositories;

import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.RepresentationContent;
import org.springframework.data.jdbc.repository.query.Query;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.stereotype.Repository;

/**
 * Stores the content of the representations.
 */
@Repository
public interface IRepresentationContentRepository extends ListCrudRepository<RepresentationContent, String> {

    @Query("SELECT * FROM representation_content WHERE semantic_data_id = :semanticDataId AND representation_metadata_id = :representationId")
    Optional<RepresentationContent> findBySemanticDataIdAndRepresentationId(UUID semanticDataId, UUID representationId);
}
