/*
 * Representation returned by the semantic browser. It holds three lists of tree nodes: the current
 * object, and its incoming and outgoing nodes. The id is required. The lists are stored as given
 * and may be null.
 */
package fr.brarivan.perseus.server.services.api.semanticbrowser;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.representations.IRepresentation;

/**
 * The representation for the semantic browser.
 *
 */
public class SemanticBrowserContainer implements IRepresentation {

    private final String id;

    private final List<SemanticBrowserTreeNode> current;

    private final List<SemanticBrowserTreeNode> incoming;

    private final List<SemanticBrowserTreeNode> outgoing;

    public SemanticBrowserContainer(String id, List<SemanticBrowserTreeNode> current, List<SemanticBrowserTreeNode> incoming, List<SemanticBrowserTreeNode> outgoing) {
        this.id = Objects.requireNonNull(id);
        this.current = current;
        this.incoming = incoming;
        this.outgoing = outgoing;
    }

    public List<SemanticBrowserTreeNode> getCurrent() {
        return current;
    }

    public List<SemanticBrowserTreeNode> getIncoming() {
        return incoming;
    }

    public List<SemanticBrowserTreeNode> getOutgoing() {
        return outgoing;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getTargetObjectId() {
        return this.id;
    }

    @Override
    public String getDescriptionId() {
        // Builds a name-based (type 3) UUID from the UTF-8 bytes of the id. The same id always
        // yields the same description id, so no stored mapping is needed.
        return UUID.nameUUIDFromBytes(this.id.getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Override
    public String getKind() {
        return null;
    }

}
