/*
 * Finds the resource states at the head of a branch for a collection of resource URIs.
 */
package fr.brarivan.perseus.server.versioning.api;

import fr.brarivan.perseus.server.versioning.IBranch;
import fr.brarivan.perseus.server.versioning.IResourceState;

import java.util.Collection;

public interface IResourceStateSearchService {

    Collection<? extends IResourceState> findHeadResourceStates(IBranch branch, Collection<String> uris);

}
