package fr.brarivan.perseus.server.services.api.dto.links;

/**
 * A plain value shown in the semantic browser (JSON type "P").
 */
public class Primitive extends AbstractSemanticBrowserNode {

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
