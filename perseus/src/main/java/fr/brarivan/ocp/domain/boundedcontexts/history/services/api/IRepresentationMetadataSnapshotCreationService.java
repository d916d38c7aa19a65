/*
 * Declares creation of representation metadata snapshots at a given instant, both built from a
 * RepresentationMetadata: a regular snapshot and a tombstone one. The two signatures are
 * identical, so only the method called tells the two kinds apart.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.history.RepresentationMetadataSnapshot;

import java.time.Instant;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.RepresentationMetadata;
import org.eclipse.sirius.web.domain.services.IResult;

public interface IRepresentationMetadataSnapshotCreationService {

	IResult<RepresentationMetadataSnapshot> createRepresentationMetadataSnapshot(ICause cause, Instant timestamp,
			RepresentationMetadata representationMetadata);

	IResult<RepresentationMetadataSnapshot> createTombstoneRepresentationMetadataSnapshot(ICause cause,
			Instant timestamp, RepresentationMetadata representationMetadata);

}
