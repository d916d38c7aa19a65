/*
 * Single-method operation that applies a sequence of diagram attachment changes, all under one
 * cause, in one call.
 */
package fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api;

import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.DiagramAttachmentChange;

import org.eclipse.sirius.components.events.ICause;

public interface IModelUpdateAttachmentsSyncOp {
	
	void run(Iterable<DiagramAttachmentChange> diagramAttachmentChanges, ICause cause);
}
