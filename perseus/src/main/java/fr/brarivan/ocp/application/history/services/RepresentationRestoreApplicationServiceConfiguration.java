/*
 * Spring bean that groups seven restore-related collaborators so they can be injected into
 * RepresentationRestoreApplicationService as one constructor argument. Spring supplies each
 * collaborator through the constructor, each is null-checked, and each is exposed through a
 * getter. The restore service reads six of these getters when it is constructed.
 */
package fr.brarivan.ocp.application.history.services;

import fr.brarivan.ocp.application.history.services.api.IRepresentationRestorationCreationService;
import fr.brarivan.ocp.application.history.services.api.IRepresentationRestorationUpdateService;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.IRepresentationContentSnapshotSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.history.services.api.IRepresentationMetadataSnapshotSearchService;

import java.util.Objects;

import org.eclipse.sirius.web.domain.boundedcontexts.projectsemanticdata.services.api.IProjectSemanticDataSearchService;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.services.api.IRepresentationMetadataDeletionService;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.services.api.IRepresentationMetadataSearchService;
import org.springframework.stereotype.Service;

/**
 * The class holds no logic of its own; changing which collaborators the restore service needs
 * means changing both this constructor and the matching getter.
 */
@Service
public class RepresentationRestoreApplicationServiceConfiguration {

    private final IRepresentationMetadataSnapshotSearchService representationMetadataSnapshotSearchService;

    private final IRepresentationContentSnapshotSearchService representationContentSnapshotSearchService;

    private final IRepresentationMetadataSearchService representationMetadataSearchService;

    private final IRepresentationRestorationUpdateService representationRestorationUpdateService;

    private final IRepresentationRestorationCreationService representationRestorationCreationService;

    private final IProjectSemanticDataSearchService projectSemanticDataSearchService;

    private final IRepresentationMetadataDeletionService representationMetadataDeletionService;

    /**
     * The null checks make a missing bean fail at context startup, when this object is built,
     * rather than when the restore service first calls a getter.
     */
    public RepresentationRestoreApplicationServiceConfiguration(IRepresentationMetadataSnapshotSearchService representationMetadataSnapshotSearchService,
            IRepresentationContentSnapshotSearchService representationContentSnapshotSearchService, IRepresentationMetadataSearchService representationMetadataSearchService,
            IRepresentationRestorationUpdateService representationRestorationUpdateService, IRepresentationRestorationCreationService representationRestorationCreationService,
            IProjectSemanticDataSearchService projectSemanticDataSearchService, IRepresentationMetadataDeletionService representationMetadataDeletionService) {
        this.representationMetadataSnapshotSearchService = Objects.requireNonNull(representationMetadataSnapshotSearchService);
        this.representationContentSnapshotSearchService = Objects.requireNonNull(representationContentSnapshotSearchService);
        this.representationMetadataSearchService = Objects.requireNonNull(representationMetadataSearchService);
        this.representationRestorationUpdateService = Objects.requireNonNull(representationRestorationUpdateService);
        this.representationRestorationCreationService = Objects.requireNonNull(representationRestorationCreationService);
        this.projectSemanticDataSearchService = Objects.requireNonNull(projectSemanticDataSearchService);
        this.representationMetadataDeletionService = Objects.requireNonNull(representationMetadataDeletionService);
    }

    /**
     * Each getter returns the reference stored at construction, so every caller shares the same
     * collaborator instance.
     */
    public IRepresentationMetadataSnapshotSearchService getRepresentationMetadataSnapshotSearchService() {
        return this.representationMetadataSnapshotSearchService;
    }

    public IRepresentationContentSnapshotSearchService getRepresentationContentSnapshotSearchService() {
        return this.representationContentSnapshotSearchService;
    }

    public IRepresentationMetadataSearchService getRepresentationMetadataSearchService() {
        return this.representationMetadataSearchService;
    }

    public IRepresentationRestorationUpdateService getRepresentationRestorationUpdateService() {
        return this.representationRestorationUpdateService;
    }

    public IRepresentationRestorationCreationService getRepresentationRestorationCreationService() {
        return this.representationRestorationCreationService;
    }

    /**
     * RepresentationRestoreApplicationService does not call this getter.
     */
    public IProjectSemanticDataSearchService getProjectSemanticDataSearchService() {
        return this.projectSemanticDataSearchService;
    }

    public IRepresentationMetadataDeletionService getRepresentationMetadataDeletionService() {
        return this.representationMetadataDeletionService;
    }
}
