/*
 * Replaces the semantic content of an editing context with a stored semantic data snapshot.
 * restoreAt reads the editing context id as a semantic data UUID, finds the owning project through
 * its project semantic data, and looks up that project's snapshot at the timestamp. A miss at any
 * step produces a notFound failure. restore accepts only the web EditingContext implementation and
 * rebuilds its resource set from the snapshot's documents; any other implementation gets an
 * unexpectedError failure.
 */
package fr.brarivan.ocp.application.history.services;

import fr.brarivan.ocp.application.history.services.api.ISemanticDataRestoreApplicationService;
import fr.brarivan.ocp.domain.boundedcontexts.history.DocumentSnapshot;
import fr.brarivan.ocp.domain.boundedcontexts.history.SemanticDataSnapshot;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.ISemanticDataSnapshotSearchService;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.sirius.components.core.api.IEditingContext;
import org.eclipse.sirius.web.application.editingcontext.EditingContext;
import org.eclipse.sirius.web.application.editingcontext.services.api.IResourceLoader;
import org.eclipse.sirius.web.domain.boundedcontexts.projectsemanticdata.ProjectSemanticData;
import org.eclipse.sirius.web.domain.boundedcontexts.projectsemanticdata.services.api.IProjectSemanticDataSearchService;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.eclipse.sirius.web.domain.services.api.IMessageService;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SemanticDataRestoreApplicationService implements ISemanticDataRestoreApplicationService {

	private final IResourceLoader resourceLoader;

	private final ISemanticDataSnapshotSearchService semanticDataSnapshotSearchService;

	private final IProjectSemanticDataSearchService projectSemanticDataSearchService;

	private final IMessageService messageService;

	public SemanticDataRestoreApplicationService(IResourceLoader resourceLoader, ISemanticDataSnapshotSearchService semanticDataSnapshotSearchService,
			IProjectSemanticDataSearchService projectSemanticDataSearchService, IMessageService messageService) {
		this.resourceLoader = Objects.requireNonNull(resourceLoader);
		this.semanticDataSnapshotSearchService = Objects.requireNonNull(semanticDataSnapshotSearchService);
		this.projectSemanticDataSearchService = Objects.requireNonNull(projectSemanticDataSearchService);
		this.messageService = Objects.requireNonNull(messageService);
	}

	@Transactional
	@Override
	public IResult<Void> restoreAt(IEditingContext editingContext, Instant timestamp) {
		String editingContenxtId = editingContext.getId();

		// UUID.fromString throws IllegalArgumentException when the editing context id is not a
		// UUID, so such ids fail with an exception rather than a Failure.
		Optional<ProjectSemanticData> optionalProjectSemanticData = this.projectSemanticDataSearchService.findBySemanticDataId(AggregateReference.to(UUID.fromString(editingContenxtId)));
		// Stays empty when no project semantic data is found, and also when getProject returns
		// null, because Optional.map turns a null result into empty.
		Optional<String> optionalProjectId = optionalProjectSemanticData.map(ProjectSemanticData::getProject).map(AggregateReference::getId);

		// flatMap runs the snapshot search only when a project id was resolved.
		Optional<SemanticDataSnapshot> optionalSnapshot = optionalProjectId.flatMap(projectId -> this.semanticDataSnapshotSearchService.findByProjectIdAndTimestamp(projectId, timestamp));

		if (optionalSnapshot.isPresent()) {
			// The restore path shares this transaction, because restore is called on this object
			// directly rather than through the proxy.
			return this.restore(editingContext, optionalSnapshot.get());
		}
		return new Failure<>(this.messageService.notFound());
	}

	@Transactional
	@Override
	public IResult<Void> restore(IEditingContext editingContext, SemanticDataSnapshot semantidDataSnapshot) {
		// The resource set is reached only through this concrete type, which explains why other
		// editing context types fail.
		if (editingContext instanceof EditingContext siriusWebEditingContext) {
			this.replaceSemanticData(siriusWebEditingContext, semantidDataSnapshot);
			// Void results carry null as their success value.
			return new Success<>(null);
		}
		return new Failure<>(this.messageService.unexpectedError());

	}

	private void replaceSemanticData(EditingContext editingContext, SemanticDataSnapshot semanticDataSnapshot) {
		final ResourceSet resourceSet = editingContext.getDomain().getResourceSet();
		// Clearing first means resources absent from the snapshot do not survive; a snapshot with
		// no documents leaves the resource set empty, and a load that throws midway leaves it
		// partly rebuilt.
		resourceSet.getResources().clear();

		for (DocumentSnapshot documentSnapshot : semanticDataSnapshot.getDocumentSnapshots()) {
			// Each document is loaded under its id as a string, together with its stored name and
			// content, in the order getDocumentSnapshots returns them.
			this.resourceLoader.toResource(resourceSet, documentSnapshot.getDocumentId().toString(), documentSnapshot.getDocumentName(), documentSnapshot.getDocumentContent(), true);
		}
	}

}
