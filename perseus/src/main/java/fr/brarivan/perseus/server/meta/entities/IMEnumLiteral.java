package fr.brarivan.perseus.server.meta.entities;

import fr.brarivan.perseus.server.common.entities.ISequenceEntity;

/**
 * Literal order and numeric value are separate fields; getValue is the enum's integer value.
 */
public interface IMEnumLiteral extends ISequenceEntity {

	/**
	 * An 'universal' identifier that should be valid across all perseus instances.
	 *
	 * @return a <code>nullable</code> identifier
	 */
	Long getUid();

	void setUid(Long uid);

	long getMenumUid();

	void setMenumUid(long menumUid);

	String getLiteral();

	void setLiteral(String literal);

	int getValue();

	void setValue(int value);

}
