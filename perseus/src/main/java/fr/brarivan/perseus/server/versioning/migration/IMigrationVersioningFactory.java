/*
 * Declares the constructors that migration code uses to rebuild a history: root branches, commits
 * under a parent, baselines and resource states, some of them built from an existing object passed
 * in.
 */
package fr.brarivan.perseus.server.versioning.migration;

import fr.brarivan.perseus.server.versioning.IBaseline;
import fr.brarivan.perseus.server.versioning.IBranch;
import fr.brarivan.perseus.server.versioning.ICommit;
import fr.brarivan.perseus.server.versioning.IHistory;
import fr.brarivan.perseus.server.versioning.IResourceState;

import java.util.UUID;

/**
 * Factory used during migration to rebuild branches and commits outside the normal versioning
 * flow.
 */
public interface IMigrationVersioningFactory {

	IBranch newRootBranch(IHistory history, String title, IBranch branch);
	
	ICommit newCommit(IBranch branch, ICommit parent);
	
	IBranch newRootBranch(IHistory history, String title, UUID accountId);

	/**
	 * Unlike the two-argument newCommit, this one lets the caller choose the version number.
	 */
	ICommit newCommit(IBranch branch, int version, ICommit parent);

	IBaseline newBaseline(IHistory history, ICommit commit, IBaseline toCopy);

	IResourceState newResourceState(ICommit commit, IResourceState toCopy);

}
