package fr.brarivan.perseus.server.meta.entities;

import fr.brarivan.perseus.server.common.entities.ISequenceEntity;
import fr.brarivan.perseus.server.meta.api.IMClassifierVisitor;

/**
 * Kept apart from getId, which is the local sequence key.
 */
public interface IMClassifier extends ISequenceEntity {

	/**
	 * An 'universal' identifier that should be valid across all perseus instances.
	 *
	 * @return a <code>nullable</code> identifier
	 */
	Long getUid();

	void setUid(Long uuid);

	String getName();

	void setName(String name);

	String getDescription();

	void setDescription(String description);

	/**
	 * Links the classifier to its metamodel by uid, not by object reference.
	 */
	long getMetamodelUid();

	void setMetamodelUid(long metamodelUid);

	<T> T accept(IMClassifierVisitor<T> visitor);

	Long getId();

	void setId(Long id);

}
