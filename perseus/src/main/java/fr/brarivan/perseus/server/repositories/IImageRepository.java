/*
 * Spring Data repository for IImage entities keyed by ImageID, adding a hash check and a bulk
 * delete, both scoped to one model id.
 */
package fr.brarivan.perseus.server.repositories;

import fr.brarivan.perseus.server.IImage;
import fr.brarivan.perseus.server.ImageID;

import java.util.List;

import org.springframework.data.repository.ListCrudRepository;

public interface IImageRepository extends ListCrudRepository<IImage, ImageID> {
	List<String> knownHashes(long modelId, List<String> hashes);

	int deleteAllByModelId(long modelId);
}
