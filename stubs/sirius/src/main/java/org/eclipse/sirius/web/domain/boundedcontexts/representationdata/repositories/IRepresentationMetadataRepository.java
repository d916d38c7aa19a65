// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.domain.boundedcontexts.representationdata.repositories;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.RepresentationMetadata;
import org.springframework.data.jdbc.repository.query.Query;
import org.springframework.data.repository.ListCrudRepository;
import org.springframework.stereotype.Repository;

/**
 * Stores the metadata of the representations.
 */
@Repository
public interface IRepresentationMetadataRepository extends ListCrudRepository<RepresentationMetadata, String> {

    @Query("SELECT * FROM representation_metadata WHERE semantic_data_id = :semanticDataId ORDER BY created_on")
    List<RepresentationMetadata> findAllBySemanticDataId(UUID semanticDataId);

    @Query("SELECT * FROM representation_metadata WHERE semantic_data_id = :semanticDataId AND representation_metadata_id = :representationId")
    Optional<RepresentationMetadata> findBySemanticDataIdAndRepresentationId(UUID semanticDataId, UUID representationId);

    @Query("SELECT count(*) > 0 FROM representation_metadata WHERE representation_metadata_id = :representationId AND kind IN (:kinds)")
    boolean existsByRepresentationIdAndKindIn(UUID representationId, List<String> kinds);
}
