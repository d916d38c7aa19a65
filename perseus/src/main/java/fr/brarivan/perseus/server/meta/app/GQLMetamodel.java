/*
 * Carries one metamodel in the metamodelsByPattern result: plain fields with getters and setters,
 * filled by whatever builds the query response, with its matching metaclasses held as GQLMetaclass
 * entries.
 */
package fr.brarivan.perseus.server.meta.app;

import java.util.List;

/**
 * A metamodel as returned by the metamodelsByPattern query, with its matching metaclasses.
 */
public class GQLMetamodel {

	private String name;
	private String uri;
	private String nsPrefix;
	private String hash;
	/**
	 * The list is stored and returned as given, not copied, and stays null until setMetaclasses is
	 * called.
	 */
	private List<GQLMetaclass> metaclasses;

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

	public List<GQLMetaclass> getMetaclasses() {
		return metaclasses;
	}

	public void setMetaclasses(List<GQLMetaclass> metaclasses) {
		this.metaclasses = metaclasses;
	}

}
