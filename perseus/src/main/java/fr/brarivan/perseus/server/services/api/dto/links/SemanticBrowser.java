/*
 * Semantic browser payload holding three node lists, incoming, current and outgoing, which are
 * serialized in that order. It dispatches itself to a visitor, and it can report when it has no
 * content at all.
 */
package fr.brarivan.perseus.server.services.api.dto.links;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

/**
 * Null or empty lists are left out of the JSON output.
 */
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
@JsonPropertyOrder({ "incoming", "current", "outgoing" })
public class SemanticBrowser {

	private List<AbstractSemanticBrowserNode> incoming, current, outgoing;

	public List<AbstractSemanticBrowserNode> getIncoming() {
		return incoming;
	}

	public void setIncoming(List<AbstractSemanticBrowserNode> incoming) {
		this.incoming = incoming;
	}

	public List<AbstractSemanticBrowserNode> getCurrent() {
		return current;
	}

	public void setCurrent(List<AbstractSemanticBrowserNode> current) {
		this.current = current;
	}

	public List<AbstractSemanticBrowserNode> getOutgoing() {
		return outgoing;
	}

	public void setOutgoing(List<AbstractSemanticBrowserNode> outgoing) {
		this.outgoing = outgoing;
	}

	public void accept(ISemanticBrowserVisitor visitor) {
		visitor.visit(this);
	}

	// Marked as ignored so that serialization does not emit an "empty" property.
	@JsonIgnore
	public boolean isEmpty() {
		// A null list counts as empty. For example, incoming null, current [] and outgoing [] give
		// true, while one node in any list gives false.
		return (incoming == null || incoming.isEmpty()) && (current == null || current.isEmpty()) && (outgoing == null || outgoing.isEmpty());
	}
}
