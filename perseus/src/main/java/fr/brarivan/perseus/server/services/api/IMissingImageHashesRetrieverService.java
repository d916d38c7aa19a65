package fr.brarivan.perseus.server.services.api;

import java.util.List;
import java.util.Set;

/**
 * Retrieve the subset of model image hashes that are missing from Perseus server.
 * 
 */
public interface IMissingImageHashesRetrieverService {

	/**
	 * Returns the hashes from the given list that the server does not know for this model.
	 */
	Set<String> getUnknownImageHashes(long modelId, List<String> modelImageHashes);

}
