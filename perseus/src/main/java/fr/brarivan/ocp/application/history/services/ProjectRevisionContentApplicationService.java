/*
 * Gathers everything recorded for one revision: the project metadata, semantic data,
 * representation metadata and representation content snapshots. All four lookups use the same key,
 * the revision's project id and creation instant. The content of a revision is therefore whatever
 * snapshots were stored for that project at that instant. The results are bundled into a
 * ProjectRevisionContent within one read-only transaction.
 */
package fr.brarivan.ocp.application.history.services;

import fr.brarivan.ocp.application.history.services.api.IProjectRevisionContentApplicationService;
import fr.brarivan.ocp.application.history.services.api.ProjectRevisionContent;
import fr.brarivan.ocp.domain.boundedcontexts.history.ProjectRevision;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.IProjectMetadataSnapshotSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.IRepresentationContentSnapshotSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.IRepresentationMetadataSnapshotSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.ISemanticDataSnapshotSearchService;

import java.util.Objects;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service implementation of {@link IProjectRevisionContentApplicationService}
 *
 */
@Service
public class ProjectRevisionContentApplicationService implements IProjectRevisionContentApplicationService {

    private final IProjectMetadataSnapshotSearchService projectMetadataSnapshotSearchService;

    private final ISemanticDataSnapshotSearchService semanticDataSnapshotSearchService;

    private final IRepresentationMetadataSnapshotSearchService representationMetadataSnapshotSearchService;

    private final IRepresentationContentSnapshotSearchService representationContentSnapshotSearchService;

    public ProjectRevisionContentApplicationService(IProjectMetadataSnapshotSearchService projectMetadataSnapshotSearchService,
                                                    ISemanticDataSnapshotSearchService semanticDataSnapshotSearchService, IRepresentationMetadataSnapshotSearchService representationMetadataSnapshotSearchService,
                                                    IRepresentationContentSnapshotSearchService representationContentSnapshotSearchService) {
        this.projectMetadataSnapshotSearchService = Objects.requireNonNull(projectMetadataSnapshotSearchService);
        this.semanticDataSnapshotSearchService = Objects.requireNonNull(semanticDataSnapshotSearchService);
        this.representationMetadataSnapshotSearchService = Objects.requireNonNull(representationMetadataSnapshotSearchService);
        this.representationContentSnapshotSearchService = Objects.requireNonNull(representationContentSnapshotSearchService);
    }

    @Override
    @Transactional(readOnly = true)
    public ProjectRevisionContent findProjectRevisionContent(ProjectRevision revision) {
        var projectId = revision.getProject().getId();
        // The revision's creation instant links it to its snapshots. A snapshot stored under any
        // other instant is not part of this revision's content.
        var timestamp = revision.getCreatedOn();

        // Project metadata and semantic data are looked up as single optional snapshots. The two
        // representation lookups return collections, since one project can hold several
        // representations.
        var metadata = this.projectMetadataSnapshotSearchService.findByProjectIdAndTimestamp(projectId, timestamp);
        var semanticData = this.semanticDataSnapshotSearchService.findByProjectIdAndTimestamp(projectId, timestamp);
        var representationMetadata = this.representationMetadataSnapshotSearchService.findAllByProjectIdAndTimestamp(projectId, timestamp);
        var representationContent = this.representationContentSnapshotSearchService.findAllByProjectIdAndTimestamp(projectId, timestamp);

        // A missing metadata or semantic data snapshot becomes a null field instead of an error,
        // so consumers of the content must handle those nulls. The representation collections are
        // passed on as returned.
        return new ProjectRevisionContent(revision, metadata.orElse(null), semanticData.orElse(null), representationMetadata, representationContent);
    }
}
