/*
 * A commit reference pinned to one fixed commit, given by its commit id.
 */
package fr.brarivan.perseus.server.versioning;

public interface IBaseline extends ICommitRef {

	CommitID getCommitId();
}
