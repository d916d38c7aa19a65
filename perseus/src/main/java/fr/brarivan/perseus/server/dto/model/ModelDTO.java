/*
 * Transfer object for a model whose four lists are created on first access, so their getters never
 * return null.
 */
package fr.brarivan.perseus.server.dto.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A model: its own data, its root objects (holding their contents), the proxies to objects of other
 * models, its cross references and its images.
 */
public class ModelDTO {

	/**
	 * Primitive field, so it is 0 until set.
	 */
	private long id;
	private String name;
	private String description;
	private String iconHash;
	private List<ModelObjectDTO> roots;
	private List<ModelProxyDTO> proxies;
	private List<ModelRefDTO> references;
	private List<ImageDTO> images;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getIconHash() {
		return iconHash;
	}

	public void setIconHash(String iconHash) {
		this.iconHash = iconHash;
	}

	public List<ModelObjectDTO> getRoots() {
		// Each list getter creates an ArrayList when the field is null. Callers can therefore
		// append without calling the setter, and a null stored by a setter is replaced by an empty
		// list on the next get.
		if (this.roots == null) {
			this.roots = new ArrayList<>();
		}
		return roots;
	}

	/**
	 * The caller's list itself is stored, so later changes to it show through the getter.
	 */
	public void setRoots(List<ModelObjectDTO> roots) {
		this.roots = roots;
	}

	public List<ModelProxyDTO> getProxies() {
		if (this.proxies == null) {
			this.proxies = new ArrayList<>();
		}
		return proxies;
	}

	public void setProxies(List<ModelProxyDTO> proxies) {
		this.proxies = proxies;
	}

	public List<ModelRefDTO> getReferences() {
		if (this.references == null) {
			this.references = new ArrayList<>();
		}
		return references;
	}

	public void setReferences(List<ModelRefDTO> references) {
		this.references = references;
	}

	public List<ImageDTO> getImages() {
		if (this.images == null) {
			this.images = new ArrayList<>();
		}
		return images;
	}

	public void setImages(List<ImageDTO> images) {
		this.images = images;
	}

}
