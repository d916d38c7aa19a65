/*
 * Deletes a branch by its id and returns nothing.
 */
package fr.brarivan.perseus.server.versioning.api;

import java.util.UUID;

public interface IBranchDeletionService {

    void deleteBranch(UUID branchId);

}
