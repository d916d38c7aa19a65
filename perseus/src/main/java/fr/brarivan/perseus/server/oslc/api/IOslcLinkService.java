/*
 * Contract for managing OSLC links of model objects. Mutations, namely updating an object's links,
 * forcing link deletions on a model and retrying links, take GraphQL inputs and return payloads.
 * Queries return link descriptors grouped by friend, an object's links grouped by link type, and
 * the invalid links of a model.
 */
package fr.brarivan.perseus.server.oslc.api;

import fr.brarivan.perseus.server.oslc.api.graphql.ForceDeleteModelOslcLinksInput;
import fr.brarivan.perseus.server.oslc.api.graphql.InvalidOslcLinkDescriptor;
import fr.brarivan.perseus.server.oslc.api.graphql.OslcLinkDescriptorsByFriend;
import fr.brarivan.perseus.server.oslc.api.graphql.OslcLinkType;
import fr.brarivan.perseus.server.oslc.api.graphql.RetryOslcLinksInput;
import fr.brarivan.perseus.server.oslc.api.graphql.UpdateModelObjectOslcLinksInput;
import fr.brarivan.perseus.server.oslc.dto.OslcLinkData;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.sirius.components.core.api.IPayload;

public interface IOslcLinkService {

	IPayload updateModelObjectLinks(UpdateModelObjectOslcLinksInput input);

	IPayload forceDeleteModelLinks(ForceDeleteModelOslcLinksInput input);

	Collection<OslcLinkDescriptorsByFriend> getOslcLinkDescriptorsByFriend(long modelId, List<String> friendIds);

	Map<OslcLinkType, List<OslcLinkData>> getOslcLinksByTypeForModelObject(String editingContextId, long modelId, String objectId);

	List<InvalidOslcLinkDescriptor> getInvalidLinks(long modelId);

	IPayload retryLinks(RetryOslcLinksInput input);
}
