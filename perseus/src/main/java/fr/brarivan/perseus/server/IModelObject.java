package fr.brarivan.perseus.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;
import java.util.Optional;

/**
 * This interface describes entities representing objects instances
 */
public interface IModelObject {

	/**
	 * Returns the object identifier, which must be unique for all model objects and must comply with the UUID format.
	 * @return the string
	 */
	String getUid();
	
	/**
	 * Must be a UUID-formatted string, unique across all model objects.
	 */
	void setUid(String uid);

	/**
	 * Returns the object name
	 * @return the string
	 */
	String getName();
	
	void setName(String name);

	/**
	 * Returns the properties
	 * @return the properties in an association array form
	 */
	Map<String, Object> getJsonProps();
	
	/**
	 * Property names mapped to JSON-compatible values.
	 */
	void setJsonProps(Map<String, Object> props);

	/**
	 * Returns the inbound references
	 * @return the references in an association array form
	 */
	Map<String, Object> getIncoming();
	
	void setIncoming(Map<String, Object> incoming);

	/**
	 * Returns the outgoing references
	 * @return the references in an association array form
	 */
	Map<String, Object> getOutgoing();
	
	void setOutgoing(Map<String, Object> outgoing);
	
	/**
	 * Replaces the whole links node.
	 */
	void setLinks(ObjectNode links);
	
	ObjectNode getLinks();
	
	/**
	 * Stores the extension JSON under extName, the key later read back by an
	 * IModelObjectExtensionGetter.
	 */
	void addExtension(String extName, JsonNode extValue);

	/**
	 * Returns the metaclass identifier
	 * @return an identifier
	 */
	long getMetaclassUid();
	
	/**
	 * Matches IMetamodelMapping#getMetamodelUid.
	 */
	void setMetaclassUid(long classUid);

	/**
	 * Returns the model identifier
	 * @return an identifier
	 */
	long getModelUid();
	
	void setModelUid(long modelUid);

	/**
	 * Returns the parent object identifier
	 * @return an identifier
	 */
	String getParentUid();
	
	/**
	 * Null or unset for root objects.
	 */
	void setParentUid(String parentUid);

	/**
	 * Returns the target model's URI
	 * @return a URI
	 */
	String getTargetModelUri();
	
	void setTargetModelUri(String uri);

	/**
	 * Returns this model object's icon hash.
	 * @return the string, may be {@code null}.
	 */
	String getIconHash();
	
	void setIconHash(String iconHash);

	/**
	 * Uses the provided extension acceptor to read the known
	 * extensions from this model object, if any.
	 * @param acceptor the extension aceptor
	 * @return the read object, may be empty if the acceptor didn't match any
	 * @param <T> the acceptor type
	 */
	<T> Optional<T> accept(IModelObjectExtensionGetter<T> acceptor);
}
