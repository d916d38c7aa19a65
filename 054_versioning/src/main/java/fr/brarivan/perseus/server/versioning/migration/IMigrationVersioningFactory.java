package fr.brarivan.perseus.server.versioning.migration;

import fr.brarivan.perseus.server.versioning.IBranch;
import fr.brarivan.perseus.server.versioning.ICommit;
import fr.brarivan.perseus.server.versioning.IHistory;

/**
 * Factory used during migration to rebuild branches and commits outside the normal versioning
 * flow.
 */
public interface IMigrationVersioningFactory {

	IBranch newRootBranch(IHistory history, String title, IBranch branch);
	
	ICommit newCommit(IBranch branch, ICommit parent);
	
}
