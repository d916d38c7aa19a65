package fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api;

import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.ExtAttachmentArtifactDescriptor;
import fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.ExtAttachmentDescriptor;

import java.util.List;

/**
 * A service which handles the searching of diagram attachments.
 * 
 */
public interface IExtAttachmentSearchService {
	
	/**
	 * Finds all extAttachments for the given model id which could not be correctly put in the attached system 
	 * and returns them as descriptors.
	 * 
	 * @param modelId the id of the model
	 * @return a list of external attachment descriptors
	 */
	List<ExtAttachmentDescriptor> getUnsynchronizedAttachments(long modelId);

	/**
	 * Finds all external attachment artifacts for the given model id which could not be correctly put in the attached system 
	 * and returns them as descriptors.
	 * 
	 * @param modelId the id of the model
	 * @return a list of external attachment artifact descriptors
	 */
	List<ExtAttachmentArtifactDescriptor> getUnsynchronizedAttachmentArtifacts(long modelId);
}
