/*
 * Declares creation of representation content snapshots at a given instant. One method snapshots
 * live RepresentationContent together with an oldNameOrId string. The other builds a tombstone
 * snapshot from RepresentationMetadata alone, since no content is passed.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.history.RepresentationContentSnapshot;

import java.time.Instant;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.RepresentationContent;
import org.eclipse.sirius.web.domain.boundedcontexts.representationdata.RepresentationMetadata;
import org.eclipse.sirius.web.domain.services.IResult;

public interface IRepresentationContentSnapshotCreationService {

	IResult<RepresentationContentSnapshot> createRepresentationContentSnapshot(ICause cause, Instant timestamp,
			RepresentationContent representation, String oldNameOrId);

	IResult<RepresentationContentSnapshot> createTombstoneRepresentationContentSnapshot(ICause cause,
			Instant timestamp, RepresentationMetadata representationMetadata);

}
