package fr.brarivan.perseus.server.app.services;

import fr.brarivan.perseus.server.app.data.CommitEditingContext;
import fr.brarivan.perseus.server.app.data.FullCommitID;
import fr.brarivan.perseus.server.versioning.api.ICommitSearchService;

import java.util.Objects;
import java.util.Optional;

import org.springframework.stereotype.Service;

/**
 * The editing context of a commit is named after the commit, once the commit is found in the project and the project
 * can be read.
 */
@Service
public class CommitEditingContextService implements ICommitEditingContextService {

	private final ICommitSearchService commitSearchService;

	public CommitEditingContextService(ICommitSearchService commitSearchService) {
		this.commitSearchService = Objects.requireNonNull(commitSearchService);
	}

	@Override
	public Optional<String> getEditingContextId(FullCommitID fullCommitId) {
		return this.commitSearchService.findCommit(fullCommitId.projectId(), fullCommitId.commitId())
				.map(commit -> CommitEditingContext.toParsableString(fullCommitId));
	}

}
