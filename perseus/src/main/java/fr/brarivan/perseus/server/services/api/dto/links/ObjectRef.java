package fr.brarivan.perseus.server.services.api.dto.links;

/**
 * A reference to a model object in the semantic browser (JSON type "O"): its uid, and the name, type
 * name, icon and URL it is shown with.
 */
public class ObjectRef extends AbstractSemanticBrowserNode {

	private String uid;
	private String name;
	private String typeName;
	private String icon;
	private String url;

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

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public void accept(ISemanticBrowserVisitor visitor) {
		visitor.visit(this);
	}

}
