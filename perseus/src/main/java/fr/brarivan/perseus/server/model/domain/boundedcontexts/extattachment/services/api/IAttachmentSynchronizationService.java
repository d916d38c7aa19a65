package fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api;

/**
 * Provides information on the configuration of the attachment service.
 * 
 */
public interface IAttachmentSynchronizationService {

	/**
	 * @return whether attachment synchronizers can be used.
	 */
	public boolean isAttachmentSynchronizationActive();
}
