/*
 * Editing context bound to a single commit of a project, holding the commit, its model snapshots
 * keyed by Long, and the representation descriptions. Its id has the form
 * "commit/<projectId>/<branchId>/<version>", built by toParsableString and read back by
 * parseCommitId, so the two static methods must change together. Both maps are stored by
 * reference, so callers and this context share them.
 */
package fr.brarivan.perseus.server.app.data;

import fr.brarivan.perseus.server.services.api.dto.versioning.ModelSnapshotNode;
import fr.brarivan.perseus.server.versioning.CommitID;
import fr.brarivan.perseus.server.versioning.ICommit;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IEditingContext;
import org.eclipse.sirius.components.representations.IRepresentationDescription;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommitEditingContext implements IEditingContext {

	private static final String SEGMENT_COMMIT = "commit";

	private static final Logger LOG = LoggerFactory.getLogger(CommitEditingContext.class);

	private final ICommit commit;

	private final FullCommitID fullCommitId;

	private final Map<Long, ModelSnapshotNode> models;

	private final Map<String, IRepresentationDescription> representationDescriptions;

	public CommitEditingContext(String projectId, ICommit commit, Map<Long, ModelSnapshotNode> models, Map<String, IRepresentationDescription> representationDescriptions) {
		this.commit = Objects.requireNonNull(commit);
		// projectId is not checked here, but the FullCommitID constructor rejects null.
		this.fullCommitId = new FullCommitID(projectId, commit.getId());
		this.models = Objects.requireNonNull(models);
		this.representationDescriptions = Objects.requireNonNull(representationDescriptions);
	}

	@Override
	public String getId() {
		return toParsableString(fullCommitId);
	}

	public FullCommitID getFullCommitId() {
		return fullCommitId;
	}

	public String getProjectId() {
		return this.fullCommitId.projectId();
	}

	public ICommit getCommit() {
		return this.commit;
	}

	public Map<Long, ModelSnapshotNode> getModels() {
		return models;
	}

	public Map<String, IRepresentationDescription> getRepresentationDescriptions() {
		return this.representationDescriptions;
	}

	public static Optional<FullCommitID> parseCommitId(String editingContextId) {
		// Splitting "commit/p1/<uuid>/3" gives four segments; a project id that itself contains
		// '/' gives more, so it cannot be parsed back.
		String[] segments = editingContextId.split("/");
		if (segments.length == 4 && SEGMENT_COMMIT.equals(segments[0])) {
			try {
				// UUID.fromString and Integer.parseInt both throw IllegalArgumentException
				// (NumberFormatException is a subclass), so a bad branch id or version is caught
				// below, logged, and yields an empty result.
				return Optional.of(new FullCommitID(segments[1], new CommitID(UUID.fromString(segments[2]), Integer.parseInt(segments[3]))));
			} catch (IllegalArgumentException e) {
				LOG.warn(String.format("The editing context id '%s' cannot be interpreted as a CommitID.", editingContextId));
			}
		}
		return Optional.empty();
	}

	public static String toParsableString(FullCommitID fullCommitId) {
		// The branch id is written in UUID text form and the version as a decimal, which matches
		// what parseCommitId expects.
		return String.format("commit/%s/%s/%d", fullCommitId.projectId(), fullCommitId.commitId().getBranchId().toString(), fullCommitId.commitId().getVersion());
	}

	@Override
	public String toString() {
		return String.format("CommitEditingContext projectId='%s', commitId='%s'", fullCommitId.projectId(), fullCommitId.commitId());
	}
}
