/*
 * Re-creates versioning entities for a migration by copying an existing branch or commit into a
 * target history or branch. The created and modified metadata, commit timestamps, messages and
 * committers all come from the entity being copied.
 */
package fr.brarivan.perseus.server.versioning.infra.migration;

import fr.brarivan.perseus.server.versioning.CommitID;
import fr.brarivan.perseus.server.versioning.IBranch;
import fr.brarivan.perseus.server.versioning.ICommit;
import fr.brarivan.perseus.server.versioning.IHistory;
import fr.brarivan.perseus.server.versioning.infra.entities.Branch;
import fr.brarivan.perseus.server.versioning.infra.entities.Commit;
import fr.brarivan.perseus.server.versioning.migration.IMigrationVersioningFactory;

import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class MigrationVersioningFactory implements IMigrationVersioningFactory {

	public IBranch newRootBranch(IHistory history, String title, IBranch toCopy) {
		Branch res = new Branch(history.getId(), toCopy.getCreatedDate(), toCopy.getCreatedBy(), title,
				Optional.empty());
		res.setModifiedBy(toCopy.getModifiedBy());
		res.setModifiedDate(toCopy.getModifiedDate());
		return res;
	}

	/**
	 * The copy keeps the source commit's version number but takes the target branch's id as its
	 * branch key. The source commit's props are never read, so the new commit carries none.
	 */
	public ICommit newCommit(IBranch branch, ICommit toCopy) {
		return new Commit(new CommitID(branch.getId(), toCopy.getId().getVersion()), toCopy.getTimestamp(), toCopy.getMessage(),
				toCopy.getCommitter(), true);
	}

}
