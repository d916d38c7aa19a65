/*
 * Visitor callbacks for a semantic browser and its three kinds of node.
 */
package fr.brarivan.perseus.server.services.api.dto.links;

public interface ISemanticBrowserVisitor {

	void visit(SemanticBrowser semanticBrowser);

	void visit(Category category);

	void visit(ObjectRef objectRef);

	void visit(Primitive primitive);

}
