package fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api;

import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.DiagramAttachmentChange;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.ModelObjectAttachmentState;

/**
 * A service managing diagram attachment changes in relation to a model update.
 * This service has one responsibility: provide the attachment state of a model object given
 * a diagram attachment change.
 */
public interface IDiagramAttachmentChangeService {

	/**
	 * Provides the attachment state of a model object, given a diagram attachment change.
	 * @param change the diagram attachment change
	 * @return the attachment state of a model object, for a diagram attachment
	 */
	public ModelObjectAttachmentState getState(DiagramAttachmentChange change);
}
