/*
 * Spring Data repository for IOslcAssociation entities keyed by UUID, adding list lookups by
 * project id or by friend key and an existence check by a String id.
 */
package fr.brarivan.perseus.server.repositories;

import fr.brarivan.perseus.server.IOslcAssociation;

import java.util.List;
import java.util.UUID;

import org.springframework.data.repository.ListCrudRepository;

public interface IOslcAssociationRepository extends ListCrudRepository<IOslcAssociation, UUID> {

	List<IOslcAssociation> getByProjectId(String projectId);

	List<IOslcAssociation> getByFriendKey(String friendKey);

	boolean exists(String id);
}
