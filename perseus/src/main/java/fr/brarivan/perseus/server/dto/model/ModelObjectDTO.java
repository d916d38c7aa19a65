/*
 * Node of a model object tree with property and link maps, a parent uid, and child objects grouped
 * by reference name under contains. size() counts this node plus every descendant reached through
 * contains, recursively.
 */
package fr.brarivan.perseus.server.dto.model;

import fr.brarivan.perseus.server.dto.RefName;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ModelObjectDTO extends AbstractModelObject {

	private Map<String, Object> props;
	private Map<String, Object> links;
	private Map<RefName, List<ModelObjectDTO>> contains;
	private String parentUid;

	public String getParentUid() {
		return this.parentUid;
	}

	public void setParentUid(String parentUid) {
		this.parentUid = parentUid;
	}

	/**
	 * Unlike getContains, props and links are not created on first read, so these getters return
	 * null until set.
	 */
	public Map<String, Object> getProps() {
		return this.props;
	}

	public void setProps(Map<String, Object> props) {
		this.props = props;
	}

	public Map<String, Object> getLinks() {
		return this.links;
	}

	public void setLinks(Map<String, Object> links) {
		this.links = links;
	}

	public Map<RefName, List<ModelObjectDTO>> getContains() {
		if (this.contains == null) {
			this.contains = new LinkedHashMap<>();
		}
		return this.contains;
	}

	public void setContains(Map<RefName, List<ModelObjectDTO>> contains) {
		this.contains = contains;
	}

	/**
	 * @return the number of objects in this tree, this object included
	 */
	public int size() {
		// Reads the field directly, so counting never creates an empty map. For example, one
		// reference holding two leaf children gives 1 + (1 + 1) = 3. A null or empty contains
		// counts as 1.
		if (this.contains != null && !this.contains.isEmpty()) {
			return 1 + this.contains.values().stream().mapToInt(list -> list.stream().map(moDto -> moDto.size())
					.reduce(0, (a, b) -> a + b)).reduce(0, (a, b) -> a + b);
		} else {
			return 1;
		}
	}

}
