/*
 * Contract for a feature tied to a metaclass uid. It carries identifiers, a name and description,
 * multiplicity flags and bounds, and the feature's type as a PName, and it offers visitor dispatch
 * through accept.
 */
package fr.brarivan.perseus.server.meta.entities;

import fr.brarivan.perseus.server.common.entities.ISequenceEntity;
import fr.brarivan.perseus.server.dto.PName;
import fr.brarivan.perseus.server.meta.api.IMStructuralFeatureVisitor;

public interface IMStructuralFeature extends ISequenceEntity {

	/**
	 * An 'universal' identifier that should be valid across all perseus instances.
	 *
	 * @return a <code>nullable</code> identifier
	 */
	Long getUid();

	void setUid(Long uid);

	String getName();

	void setName(String name);

	String getDescription();

	void setDescription(String description);

	/**
	 * This is a primitive long, so unlike the nullable getUid it can never be null.
	 */
	long getMetaclassUid();

	void setMetaclassUid(long metaclassUid);

	boolean isDerived();

	void setDerived(boolean isDerived);

	boolean isOrdered();

	void setOrdered(boolean isOrdered);

	boolean isUnique();

	void setUnique(boolean isUnique);

	/**
	 * The interface does not derive this flag or isRequired from the bounds below; each is set on
	 * its own.
	 */
	boolean isMany();

	void setMany(boolean isMany);

	boolean isRequired();

	void setRequired(boolean isRequired);

	int getLowerBound();

	void setLowerBound(int lowerBound);

	int getUpperBound();

	void setUpperBound(int upperBound);

	PName getType();

	void setType(PName type);

	<T> T accept(IMStructuralFeatureVisitor<T> visitor);

}
