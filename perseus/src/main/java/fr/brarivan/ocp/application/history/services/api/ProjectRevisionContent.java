package fr.brarivan.ocp.application.history.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.history.ProjectMetadataSnapshot;
import fr.brarivan.ocp.domain.boundedcontexts.history.ProjectRevision;
import fr.brarivan.ocp.domain.boundedcontexts.history.RepresentationContentSnapshot;
import fr.brarivan.ocp.domain.boundedcontexts.history.RepresentationMetadataSnapshot;
import fr.brarivan.ocp.domain.boundedcontexts.history.SemanticDataSnapshot;

import java.util.List;
import java.util.Objects;

/**
 * All snapshots referenced by a project revision.
 * <p>
 *     The {@code #projectMetadataSnapshot} and {@code #semanticDataSnapshot} can be empty if the revision doesn't
 *     include those snapshots.
 * </p>
 * <p>
 *     Note that the collection of {@code #representationMetadataSnapshots} can be empty and must be treated accordingly.
 *     Note that the collection of {@code #representationContentSnapshots} can be empty and must be treated accordingly.
 * </p>
 */
public record ProjectRevisionContent(
        ProjectRevision revision,
        ProjectMetadataSnapshot projectMetadataSnapshot, // nullable
        SemanticDataSnapshot semanticDataSnapshot, // nullable
        List<RepresentationMetadataSnapshot> representationMetadataSnapshots,
        List<RepresentationContentSnapshot> representationContentSnapshots) {

    /**
     * A null stored snapshot never matches, even when the argument is null too.
     */
    public boolean includesProjectMetadataSnapshot(ProjectMetadataSnapshot projectMetadataSnapshot) {
        return this.projectMetadataSnapshot != null && Objects.equals(this.projectMetadataSnapshot, projectMetadataSnapshot);
    }

    /**
     * A null stored snapshot never matches, even when the argument is null too.
     */
    public boolean includesSemanticDataSnapshot(SemanticDataSnapshot semanticDataSnapshot) {
        return this.semanticDataSnapshot != null && Objects.equals(this.semanticDataSnapshot, semanticDataSnapshot);
    }

    /**
     * A null list is treated as empty. A null argument matches only a null element of the list.
     */
    public boolean includesRepresentationMetadataSnapshot(RepresentationMetadataSnapshot representationMetadataSnapshot) {
        return this.representationMetadataSnapshots != null && this.representationMetadataSnapshots
                .stream()
                .anyMatch(snap -> Objects.equals(snap, representationMetadataSnapshot));
    }

    /**
     * Same rule as the metadata check: a null list means no match.
     */
    public boolean includesRepresentationContentSnapshot(RepresentationContentSnapshot representationContentSnapshot) {
        return this.representationContentSnapshots != null && this.representationContentSnapshots
                .stream()
                .anyMatch(snap -> Objects.equals(snap, representationContentSnapshot));
    }
}
