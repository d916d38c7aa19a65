/*
 * Mutable description of a metamodel whose two maps are created on first access. Because each
 * getter checks for null on every call, the getters always return a map, even after a setter
 * stored null. accept walks the metamodel and then its classifiers, passing each one its map key.
 */
package fr.brarivan.perseus.server.dto.meta;

import fr.brarivan.perseus.server.dto.IMetamodelVisitor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A metamodel: its namespace, its classifiers held by name, and the prefix-to-namespace mappings its
 * classifiers' names use.
 */
public class MetamodelDTO {

	private Long id;
	private String name;
	private String uri;
	private String nsPrefix;
	private String hash;
	private Map<String, String> mappings;
	private Map<String, AbstractMClassifierDTO> classifiers;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getNsPrefix() {
		return nsPrefix;
	}

	public void setNsPrefix(String nsPrefix) {
		this.nsPrefix = nsPrefix;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public Map<String, String> getMappings() {
		// A LinkedHashMap keeps the mappings in insertion order.
		if (this.mappings == null) {
			this.mappings = new LinkedHashMap<>();
		}
		return mappings;
	}

	public void setMappings(Map<String, String> mappings) {
		this.mappings = mappings;
	}

	public Map<String, AbstractMClassifierDTO> getClassifiers() {
		if (this.classifiers == null) {
			this.classifiers = new LinkedHashMap<>();
		}
		return classifiers;
	}

	public void setClassifiers(Map<String, AbstractMClassifierDTO> classifiers) {
		this.classifiers = classifiers;
	}

	/**
	 * Visits the metamodel, then its classifiers in the order of their names.
	 */
	public void accept(IMetamodelVisitor visitor) {
		visitor.visit(this);
		// The keys are copied and sorted, so the visit order does not depend on insertion order;
		// for example, keys "Node" and "Edge" are visited as Edge then Node. The map itself is
		// left unordered.
		final List<String> keys = new ArrayList<>(this.getClassifiers().keySet());
		keys.sort(Comparator.naturalOrder());
		for (String key : keys) {
			// Requires every key to map to a non-null classifier.
			this.getClassifiers().get(key).accept(visitor, key);
		}
	}

}
