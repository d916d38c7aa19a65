/*
 * Converts a semantic browser into a tree container by visiting it. The root visit walks the
 * current, incoming and outgoing lists in that order, each into a fresh top-level list. The
 * per-node visits build a tree node, attach it under the node on top of the stack (or to the
 * current top-level list) and then recurse into the children. Nodes rejected by the predicate are
 * removed in place from the source lists along with their subtrees, so the input browser is
 * modified. Node ids are one running counter across all three lists. Instances are created only
 * inside convert and hold per-conversion state.
 */
package fr.brarivan.perseus.server.services;

import fr.brarivan.perseus.server.services.api.dto.links.AbstractSemanticBrowserNode;
import fr.brarivan.perseus.server.services.api.dto.links.Category;
import fr.brarivan.perseus.server.services.api.dto.links.ISemanticBrowserVisitor;
import fr.brarivan.perseus.server.services.api.dto.links.ObjectRef;
import fr.brarivan.perseus.server.services.api.dto.links.Primitive;
import fr.brarivan.perseus.server.services.api.dto.links.SemanticBrowser;
import fr.brarivan.perseus.server.services.api.semanticbrowser.SemanticBrowserContainer;
import fr.brarivan.perseus.server.services.api.semanticbrowser.SemanticBrowserTreeNode;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public final class SBNodeToTreeNodeVisitor implements ISemanticBrowserVisitor {

    private final URI sbUri;

    /**
     * Set only at the end of visit(SemanticBrowser), and read by convert after accept returns.
     */
    private SemanticBrowserContainer result;

    /**
     * The top-level list being filled right now. It is swapped for a new list between the current,
     * incoming and outgoing sections.
     */
    private List<SemanticBrowserTreeNode> nodes;

    /**
     * Next id to hand out, as a decimal string. Ids are unique within one conversion and assigned
     * in pre-order.
     */
    private int currentId;

    /**
     * Ancestors of the node being visited. The last element is the parent that new nodes attach
     * to, and it is empty at top level.
     */
    private Deque<SemanticBrowserTreeNode> nodeStack;

    private final Predicate<AbstractSemanticBrowserNode> validNode;

    private SBNodeToTreeNodeVisitor(long modelId, String objectId, Predicate<AbstractSemanticBrowserNode> validNode) {
        try {
            this.sbUri = new URI(String.format("perseus://semanticbrowser/%d#%s", modelId, objectId));
        } catch (URISyntaxException e) {
            // A URISyntaxException, for example from an objectId that does not form a valid
            // fragment, is rethrown unchecked.
            throw new IllegalArgumentException(e);
        }
        this.validNode = Objects.requireNonNull(validNode);
    }

    public static SemanticBrowserContainer convert(long modelId, String objectId, SemanticBrowser sb,
            Predicate<AbstractSemanticBrowserNode> validNode) {
        SBNodeToTreeNodeVisitor v = new SBNodeToTreeNodeVisitor(modelId, objectId, validNode);
        // Expects accept to call back visit(SemanticBrowser), which is where result is assigned.
        sb.accept(v);
        return v.result;
    }

    @Override
    public void visit(SemanticBrowser sb) {
        // All traversal state is reset here, so the counter and stack start fresh for the browser
        // being converted.
        this.currentId = 0;
        this.nodeStack = new ArrayDeque<>();

        this.nodes = new ArrayList<>();
        if (sb.getCurrent() != null) {
            // The explicit Iterator lets rejected nodes be removed during the walk without
            // ConcurrentModificationException. The source list must support removal.
            for (Iterator<AbstractSemanticBrowserNode> it = sb.getCurrent().iterator(); it.hasNext();) {
                final AbstractSemanticBrowserNode node = it.next();
                if (this.validNode.test(node)) {
                    node.accept(this);
                } else {
                    it.remove();
                }
            }
        }
        // The finished current section is kept, and a new list is installed so incoming nodes do
        // not land in it.
        final List<SemanticBrowserTreeNode> current = this.nodes;
        this.nodes = new ArrayList<>();
        if (sb.getIncoming() != null) {
            for (Iterator<AbstractSemanticBrowserNode> it = sb.getIncoming().iterator(); it.hasNext();) {
                final AbstractSemanticBrowserNode node = it.next();
                if (this.validNode.test(node)) {
                    node.accept(this);
                } else {
                    it.remove();
                }
            }
        }
        final List<SemanticBrowserTreeNode> incoming = this.nodes;
        this.nodes = new ArrayList<>();
        if (sb.getOutgoing() != null) {
            for (Iterator<AbstractSemanticBrowserNode> it = sb.getOutgoing().iterator(); it.hasNext();) {
                final AbstractSemanticBrowserNode node = it.next();
                if (this.validNode.test(node)) {
                    node.accept(this);
                } else {
                    it.remove();
                }
            }
        }
        final List<SemanticBrowserTreeNode> outgoing = this.nodes;
        // A null section in the browser becomes an empty list here, not a null.
        this.result = new SemanticBrowserContainer(sbUri.toString(), current, incoming, outgoing);
    }

    @Override
    public void visit(Category sbn) {
        // Categories get kind "C", a fixed icon and no target uid.
        String kind = "C";
        String iconURL = "/static/icons/capella_Category.gif";
        String targetUID = null;

        // The id is taken before the children are visited. A category with two children therefore
        // gets 0 and its children 1 and 2.
        String id = Integer.toString(this.currentId++);
        SemanticBrowserTreeNode parent = this.nodeStack.peekLast();

        SemanticBrowserTreeNode sbtn = SemanticBrowserTreeNode.builder().setId(id).setLabel(sbn.getName())
                .setKind(kind).setIconURL(iconURL).setTargetUID(targetUID).build();

        if (parent != null) {
            parent.getChildren().add(sbtn);
        } else {
            this.nodes.add(sbtn);
        }

        if (sbn.getChildren() != null) {
            // Pushed before the children are visited so they attach under this node, and popped
            // afterwards so siblings attach to the right parent.
            this.nodeStack.addLast(sbtn);
            for (Iterator<AbstractSemanticBrowserNode> it = sbn.getChildren().iterator(); it.hasNext();) {
                final AbstractSemanticBrowserNode node = it.next();
                if (this.validNode.test(node)) {
                    node.accept(this);
                } else {
                    it.remove();
                }
            }
            this.nodeStack.removeLast();
        }
    }

    @Override
    public void visit(ObjectRef sbn) {
        // Object references take their icon and target uid from the source node and are the only
        // kind that carries a type name.
        String kind = "O";
        String iconURL = sbn.getIcon();
        String targetUID = sbn.getUid();

        String id = Integer.toString(this.currentId++);
        SemanticBrowserTreeNode parent = this.nodeStack.peekLast();

        SemanticBrowserTreeNode sbtn = SemanticBrowserTreeNode.builder().setId(id).setLabel(sbn.getName())
                .setKind(kind).setTypeName(sbn.getTypeName()).setIconURL(iconURL).setTargetUID(targetUID).build();

        if (parent != null) {
            parent.getChildren().add(sbtn);
        } else {
            this.nodes.add(sbtn);
        }

        if (sbn.getChildren() != null) {
            this.nodeStack.addLast(sbtn);
            for (Iterator<AbstractSemanticBrowserNode> it = sbn.getChildren().iterator(); it.hasNext();) {
                final AbstractSemanticBrowserNode node = it.next();
                if (this.validNode.test(node)) {
                    node.accept(this);
                } else {
                    it.remove();
                }
            }
            this.nodeStack.removeLast();
        }
    }

    @Override
    public void visit(Primitive sbn) {
        // Primitives get kind "P", a fixed icon and no target uid.
        String kind = "P";
        String iconURL = "/static/icons/capella_Primitive.gif";
        String targetUID = null;

        String id = Integer.toString(this.currentId++);
        SemanticBrowserTreeNode parent = this.nodeStack.peekLast();

        SemanticBrowserTreeNode sbtn = SemanticBrowserTreeNode.builder().setId(id).setLabel(sbn.getName())
                .setKind(kind).setIconURL(iconURL).setTargetUID(targetUID).build();

        if (parent != null) {
            parent.getChildren().add(sbtn);
        } else {
            this.nodes.add(sbtn);
        }

        if (sbn.getChildren() != null) {
            this.nodeStack.addLast(sbtn);
            for (Iterator<AbstractSemanticBrowserNode> it = sbn.getChildren().iterator(); it.hasNext();) {
                final AbstractSemanticBrowserNode node = it.next();
                if (this.validNode.test(node)) {
                    node.accept(this);
                } else {
                    it.remove();
                }
            }
            this.nodeStack.removeLast();
        }
    }

}
