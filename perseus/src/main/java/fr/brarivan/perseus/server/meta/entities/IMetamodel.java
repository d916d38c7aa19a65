package fr.brarivan.perseus.server.meta.entities;

import fr.brarivan.perseus.server.common.entities.ISequenceEntity;

import java.time.Instant;
import java.util.Map;

/**
 * Identified both by getUid and by the namespace URI that MetaclassQName uses.
 */
public interface IMetamodel extends ISequenceEntity {

	/**
	 * An 'universal' identifier that should be valid across all perseus instances.
	 *
	 * @return a <code>nullable</code> identifier
	 */
	Long getUid();

	void setUid(Long uid);

	Instant getCreatedOn();

	void setCreatedOn(Instant createdOn);

	/**
	 * The hash lets you tell whether content registered under the same nsUri has changed.
	 */
	String getHash();

	void setHash(String hash);

	String getNsUri();

	void setNsUri(String nsUri);

	String getName();

	void setName(String name);

	String getNsPrefix();

	void setNsPrefix(String nsPrefix);

	/**
	 * String-to-string table whose meaning is set by its callers; null is not excluded by this
	 * interface.
	 */
	Map<String, String> getMappings();

	void setMappings(Map<String, String> mappings);

}
