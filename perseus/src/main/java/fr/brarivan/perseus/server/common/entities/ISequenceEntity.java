package fr.brarivan.perseus.server.common.entities;

/**
 * 
 * Describe object with the handling of sequence.
 *
 */
public interface ISequenceEntity {

	/**
	 * Expected to tell whether an id still has to be assigned from a sequence via setId.
	 */
	boolean isNew();

	/**
	 * @param id the identifier to assign
	 */
	void setId(Long id);

}
