package fr.brarivan.perseus.server;

import fr.brarivan.perseus.server.common.entities.ISequenceEntity;

import java.util.Map;

/**
 * This interface describes entities describing a Perseus model composed of objects instances
 */
public interface IModel extends ISequenceEntity {

	/**
	 * Assigned by the sequence backing this entity.
	 */
	Long getUid();

	void setUid(final Long uid);

	String getName();

	void setName(final String name);

	String getDescription();

	String getProjectId();

	void setProjectId(String projectId);

	void setDescription(String description);

	/**
	 * Returns this model mappings, as ordered map keyed by metamodel prefixes as they will be known for contained instances.
	 * @return this model mappings, never {@code null}.
	 */
	Map<String, IMetamodelMapping> getMappings();

	/**
	 * Order matters, since getMappings is an ordered map keyed by prefix.
	 */
	void setMappings(Map<String, IMetamodelMapping> mappings);

	/**
	 * Refers to an IIcon by its hash; may be unset.
	 */
	String getIconHash();

	void setIconHash(String iconHash);
}
