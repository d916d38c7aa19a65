package fr.brarivan.perseus.server.model.domain.boundedcontexts.extattachment.services.api;

import java.util.Optional;

public interface IFriendAttachmentSupportService {
	
	/**
	 * Support for an artifact linked from the project; empty when none exists.
	 */
	Optional<IFriendAttachmentSupport> findAttachmentSupportFromArtifactUrl(String projectId, String artifactUrl);
	
	/**
	 * Support for an association of the project; empty when none matches.
	 */
	Optional<IFriendAttachmentSupport> findAttachmentSupportFromAssociationUri(String projectId, String associationUri);
	
}
