/*
 * Answers editing-context lookups with one of two kinds of context. An id that parses as a commit
 * id is resolved to a commit of its project. The context is then built from a snapshot of each
 * model whose intrinsic-data resource is active in that commit. Any other id is mapped to its
 * project id and yields a live project context. Both kinds are then given the representation
 * descriptions of every registered provider, keyed by description id. As a @Primary bean, Spring
 * picks it over other IEditingContextSearchService beans when injecting by type.
 */
package fr.brarivan.perseus.server.app.services;

import fr.brarivan.perseus.server.app.data.CommitEditingContext;
import fr.brarivan.perseus.server.app.data.FullCommitID;
import fr.brarivan.perseus.server.app.data.ProjectEditingContext;
import fr.brarivan.perseus.server.services.api.dto.versioning.ModelSnapshotNode;
import fr.brarivan.perseus.server.services.api.model.BasicModelID;
import fr.brarivan.perseus.server.services.api.model.versioning.IModelSnapshotSearchService;
import fr.brarivan.perseus.server.versioning.ICommit;
import fr.brarivan.perseus.server.versioning.api.ICommitSearchService;
import fr.brarivan.perseus.server.versioning.api.IFullResourceStateSearchService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import org.eclipse.sirius.components.core.api.IEditingContext;
import org.eclipse.sirius.components.core.api.IEditingContextRepresentationDescriptionProvider;
import org.eclipse.sirius.components.core.api.IEditingContextSearchService;
import org.eclipse.sirius.components.representations.IRepresentationDescription;
import org.eclipse.sirius.web.application.project.services.api.IProjectEditingContextService;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * Gives the editing contexts of Perseus: a {@link CommitEditingContext} for an id of the form
 * <code>commit/&lt;projectId&gt;/&lt;branchId&gt;/&lt;version&gt;</code> (the commit's models as they were), else the
 * {@link ProjectEditingContext} of the project that the id belongs to.
 */
@Service
@Primary
public class PerseusEditingContextSearchService implements IEditingContextSearchService {

	/** URI of the intrinsic data of a model in a commit, e.g. "42/i". */
	private static final Pattern MODEL_INTRINSIC_URI = Pattern.compile("([0-9]+)/i");

	private final IProjectEditingContextService projectEditingContextService;

	private final ICommitSearchService commitSearchService;

	private final IFullResourceStateSearchService fullResourceStateSearchService;

	private final IModelSnapshotSearchService modelSnapshotSearchService;

	/**
	 * Every provider in this list is queried for each context built; Spring injects all provider
	 * beans into it.
	 */
	private final List<IEditingContextRepresentationDescriptionProvider> representationDescriptionProviders;

	public PerseusEditingContextSearchService(IProjectEditingContextService projectEditingContextService, ICommitSearchService commitSearchService,
			IFullResourceStateSearchService fullResourceStateSearchService, IModelSnapshotSearchService modelSnapshotSearchService,
			List<IEditingContextRepresentationDescriptionProvider> representationDescriptionProviders) {
		this.projectEditingContextService = Objects.requireNonNull(projectEditingContextService);
		this.commitSearchService = Objects.requireNonNull(commitSearchService);
		this.fullResourceStateSearchService = Objects.requireNonNull(fullResourceStateSearchService);
		this.modelSnapshotSearchService = Objects.requireNonNull(modelSnapshotSearchService);
		this.representationDescriptionProviders = Objects.requireNonNull(representationDescriptionProviders);
	}

	@Override
	public Optional<IEditingContext> findById(String editingContextId) {
		// The commit form is tried first. If the id parses as a commit id but the commit is not
		// found, the result is empty and there is no fallback to the project lookup.
		Optional<FullCommitID> optFullCommitId = CommitEditingContext.parseCommitId(editingContextId);
		if (optFullCommitId.isPresent()) {
			FullCommitID fullCommitId = optFullCommitId.get();
			// The commit search checks that the commit is in the project and that the project can be read.
			return this.commitSearchService.findCommit(fullCommitId.projectId(), fullCommitId.commitId())
					.map(commit -> this.newCommitEditingContext(fullCommitId.projectId(), commit));
		}
		return this.projectEditingContextService.getProjectId(editingContextId).map(projectId -> {
			// The map is created empty and handed to the context, then filled by
			// addRepresentationDescriptions. That method needs the finished context as its
			// argument, which is why the context is built before the map is filled.
			Map<String, IRepresentationDescription> descriptions = new HashMap<>();
			ProjectEditingContext editingContext = new ProjectEditingContext(editingContextId, projectId, descriptions);
			this.addRepresentationDescriptions(editingContext, descriptions);
			return editingContext;
		});
	}

	/**
	 * Collects the snapshots of the commit's models, then builds the context and adds descriptions
	 * in the same order as the project branch of findById.
	 */
	private IEditingContext newCommitEditingContext(String projectId, ICommit commit) {
		// Keyed by model id and filled by the loop below.
		Map<Long, ModelSnapshotNode> models = new HashMap<>();
		// Lists the resource states active in the commit whose URI ends in "/i" (a LIKE pattern,
		// with backslash as escape). It keeps those whose whole URI is digits followed by "/i", so
		// "42/i" gives model id 42, while "a/i" passes the LIKE but fails the regex and is
		// skipped. Repeated ids are dropped so that each model is looked up once.
		this.fullResourceStateSearchService.findActiveStatesByCommitAndUri(commit.getId(), IFullResourceStateSearchService.UriIs.LIKE, "%/i", '\\')
				.stream()
				.map(state -> MODEL_INTRINSIC_URI.matcher(state.getResourceState().getUri()))
				.filter(matcher -> matcher.matches())
				.map(matcher -> Long.valueOf(matcher.group(1)))
				.distinct()
				.forEach(modelId -> {
					BasicModelID id = new BasicModelID(projectId, modelId);
					// A model with no snapshot at this commit is left out of the map; the lookup
					// does not fail.
					this.modelSnapshotSearchService.findModelSnapshot(id, commit)
							.ifPresent(snapshot -> models.put(modelId, new ModelSnapshotNode(id, commit.getId(), snapshot)));
				});
		Map<String, IRepresentationDescription> descriptions = new HashMap<>();
		CommitEditingContext editingContext = new CommitEditingContext(projectId, commit, models, descriptions);
		this.addRepresentationDescriptions(editingContext, descriptions);
		return editingContext;
	}

	/**
	 * When two providers give descriptions with the same id, the later provider's description
	 * replaces the earlier one, since put overwrites the value.
	 */
	private void addRepresentationDescriptions(IEditingContext editingContext, Map<String, IRepresentationDescription> descriptions) {
		for (IEditingContextRepresentationDescriptionProvider provider : this.representationDescriptionProviders) {
			provider.getRepresentationDescriptions(editingContext).forEach(description -> descriptions.put(description.getId(), description));
		}
	}

}
