package fr.brarivan.perseus.server.meta.app;

/**
 * A metaclass as returned by the metamodelsByPattern query, with the URL of its icon.
 */
public class GQLMetaclass {

	private String uid;
	private String name;
	private String iconURL;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIconURL() {
		return iconURL;
	}

	public void setIconURL(String iconURL) {
		this.iconURL = iconURL;
	}

}
