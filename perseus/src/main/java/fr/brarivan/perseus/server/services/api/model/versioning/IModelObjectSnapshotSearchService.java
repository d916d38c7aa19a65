/*
 * Reads model object snapshots from versioning data: one object as of a given commit, the latest
 * non-deleted snapshot of an object on a branch, several objects in one commit at once, and the
 * delta of the objects a commit modified, identified by its CommitID.
 */
package fr.brarivan.perseus.server.services.api.model.versioning;

import fr.brarivan.perseus.server.services.api.dto.versioning.ModelObjectSnapshot;
import fr.brarivan.perseus.server.services.api.modelobject.IModelObjectID;
import fr.brarivan.perseus.server.versioning.CommitID;
import fr.brarivan.perseus.server.versioning.IBranch;
import fr.brarivan.perseus.server.versioning.ICommit;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

public interface IModelObjectSnapshotSearchService {

	Optional<ModelObjectSnapshot> findModelObjectInCommit(IModelObjectID modelObjectId, ICommit commit);

    Optional<ModelObjectSnapshot> findLatestModelObjectNonDeletedSnapshot(IBranch branch, IModelObjectID modelObjectId);

    Map<IModelObjectID, ModelObjectSnapshot> findModelObjectsInCommit(Collection<? extends IModelObjectID> modelObjectIds, ICommit commit);

    ModelDelta findModifiedModelObjectsInCommit(CommitID commitId);
    
}
