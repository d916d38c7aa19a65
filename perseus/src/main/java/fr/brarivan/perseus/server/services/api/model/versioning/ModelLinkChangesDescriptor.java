/*
 * Groups the link changes of one model of a project by object id; projectId and the map must not
 * be null.
 */
package fr.brarivan.perseus.server.services.api.model.versioning;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public record ModelLinkChangesDescriptor(long modelId, String projectId, Map<String, List<LinkChange>> changesByObjectId) {
	public ModelLinkChangesDescriptor {
		Objects.requireNonNull(projectId);
		Objects.requireNonNull(changesByObjectId);
	}

	public String getVersioningResourceUri(String objectId) {
		// Builds the per-object link resource path, e.g. modelId 42 and objectId abc give
		// 42/l/abc.
		return String.format("%d/l/%s", modelId, objectId);
	}
}
