/*
 * Spring Data repository for IMOExtResource entities keyed by UUID, adding lookups that take a
 * source model id, project, model-object uid, link type and a target given as either a UUID or a
 * URL string.
 */
package fr.brarivan.perseus.server.repositories;

import fr.brarivan.perseus.server.IMOExtResource;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.repository.ListCrudRepository;

public interface IMOExtResourceRepository extends ListCrudRepository<IMOExtResource, UUID> {

	boolean hasActiveLinks(String uid);

	List<IMOExtResource> findActiveFromModelObject(String projectId, long modelId, String mOUid);

	Optional<IMOExtResource> findBySourceLinkTypeAndTargetId(long sourceId, String projectId, String sourceMOUid,
			String linkType, UUID targetId);

	/**
	 * The URL-target lookup comes in a no-config and a config variant, and the config variant
	 * takes one more config string.
	 */
	Optional<IMOExtResource> findBySourceLinkTypeAndTargetUrlWithNoConfig(long sourceModelId, String projectId,
			String sourceMOUid, String linkType, String targetUrl);

	Optional<IMOExtResource> findBySourceLinkTypeAndTargetUrlWithConfig(long sourceModelId, String projectId, String sourceMOUid,
			String linkType, String targetUrl, String config);

	List<IMOExtResource> findBySourceStatusAndTargetUrlWithReverseWithNoConfig(long sourceModelId, String sourceMOUid,
			String linkType, String targetUrl);

	List<IMOExtResource> findActiveFromModel(long modelId);

	/**
	 * Returns untyped rows as maps of String keys to values rather than entities, so callers read
	 * each field by its key.
	 */
	List<Map<String, Object>> findInvalidFromModel(long modelId);

	Optional<Long> getMaxNumberOfMOExtResource();

	List<Long> getReferringModelIds(UUID extResourceId);

}
