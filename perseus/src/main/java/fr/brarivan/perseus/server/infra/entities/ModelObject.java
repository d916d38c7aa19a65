/*
 * Holds one model object: its uid, name, metaclass, owning model, parent, a JSON property map,
 * incoming and outgoing maps, and a Jackson object node of extensions keyed by string. Extensions
 * are written with addExtension and read back through accept, which hands the stored node to an
 * IModelObjectExtensionGetter chosen by the caller. The entity key combines the model uid with the
 * object uid.
 */
package fr.brarivan.perseus.server.infra.entities;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.brarivan.perseus.server.IModelObject;
import fr.brarivan.perseus.server.IModelObjectExtensionGetter;
import fr.brarivan.perseus.server.ModelObjectID;
import fr.brarivan.perseus.server.common.infra.entities.AbstractMutableEntity;

import jakarta.annotation.Nullable;

import java.util.Map;
import java.util.Optional;

public class ModelObject extends AbstractMutableEntity<ModelObjectID> implements IModelObject {

	private String uid;
	private String name;
	private Map<String, Object> jsonProps;
	private Map<String, Object> incoming;
	private Map<String, Object> outgoing;
	/**
	 * Starts as an empty node, and setLinks swaps null for a fresh empty node, so addExtension and
	 * accept can use it without null checks.
	 */
	private ObjectNode links = JsonNodeFactory.instance.objectNode();
	private long metaclassUid;
	private long modelUid;
	private String targetModelUri;
	private String iconHash;
	private String parentUid;

	public ModelObject(boolean brandNew) {
		super(brandNew);
	}

	@Override
	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Map<String, Object> getJsonProps() {
		return jsonProps;
	}

	public void setJsonProps(Map<String, Object> jsonProps) {
		this.jsonProps = jsonProps;
	}

	@Override
	public Map<String, Object> getIncoming() {
		return incoming;
	}

	public void setIncoming(Map<String, Object> incoming) {
		this.incoming = incoming;
	}

	@Override
	public Map<String, Object> getOutgoing() {
		return outgoing;
	}

	public void setOutgoing(Map<String, Object> outgoing) {
		this.outgoing = outgoing;
	}
	
	public void setLinks(ObjectNode links) {
		this.links = links == null ? JsonNodeFactory.instance.objectNode() : links;
	}
	
	@Override
	public ObjectNode getLinks() {
		return this.links;
	}
	
	public void addExtension(String extensionKey, @Nullable JsonNode value) {
		// Replaces any earlier value under the same key. Jackson stores a null value as a
		// NullNode, so the key still exists afterwards and accept will pass that NullNode to the
		// reader.
		this.links.set(extensionKey, value);
	}
	
	public <T> Optional<T> accept(IModelObjectExtensionGetter<T> extensionGetter) {
		// Looks up the getter's key twice, once to test for it and once to fetch it. An absent key
		// gives empty, and a present key whose reader returns null also gives empty.
		if(links.has(extensionGetter.getExtensionKey())) {
			return Optional.ofNullable(extensionGetter.read(links.get(extensionGetter.getExtensionKey())));
		}
		
		return Optional.empty();
	}
	
	@Override
	public long getMetaclassUid() {
		return metaclassUid;
	}

	public void setMetaclassUid(long metaclassUid) {
		this.metaclassUid = metaclassUid;
	}

	@Override
	public long getModelUid() {
		return modelUid;
	}

	public void setModelUid(long modelUid) {
		this.modelUid = modelUid;
	}

	@Override
	public String getParentUid() {
		return parentUid;
	}

	public void setParentUid(String parentUid) {
		this.parentUid = parentUid;
	}
	
	@Override
	public String getTargetModelUri() {
		return targetModelUri;
	}

	public void setTargetModelUri(String targetModelUri) {
		this.targetModelUri = targetModelUri;
	}

	@Override
	public String getIconHash() {
		return iconHash;
	}

	public void setIconHash(String iconHash) {
		this.iconHash = iconHash;
	}

	@Override
	public ModelObjectID getId() {
		// Built fresh on each call from modelUid and uid, so an object is identified within its
		// model and the uid alone is not the key.
		return new ModelObjectID(this.modelUid, this.uid);
	}
}
