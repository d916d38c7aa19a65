package fr.brarivan.perseus.server.services.api.dto.links;

/**
 * A named group of nodes of the semantic browser (JSON type "C").
 */
public class Category extends AbstractSemanticBrowserNode {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void accept(ISemanticBrowserVisitor visitor) {
		visitor.visit(this);
	}

}
