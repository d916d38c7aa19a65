/*
 * Tree node shown by the semantic browser. It has an id, a label, a kind, a type name, an icon
 * URL, an optional target UID and a list of child nodes. The constructor is private, so nodes are
 * made only through the nested builder. The builder rejects null for id, kind, typeName and
 * iconURL when they are set, and accepts null for label and targetUID. build() does not check that
 * any setter was called, so unset fields reach the node as null. Children are not set by the
 * builder; they are added afterwards through the list that getChildren returns.
 */
package fr.brarivan.perseus.server.services.api.semanticbrowser;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A semantic browser tree node.
 *
 */
public final class SemanticBrowserTreeNode {

    private String id;

    private String label;

    private String kind;

    private String typeName;

    private String iconURL;

    private String targetUID;

    /**
     * Starts as an empty ArrayList for every node.
     */
    private List<SemanticBrowserTreeNode> children;

    private SemanticBrowserTreeNode(String id, String label, String kind, String typeName, String iconURL, String targetUID) {
        this.id = id;
        this.label = label;
        this.kind = kind;
        this.typeName = typeName;
        this.iconURL = iconURL;
        this.targetUID = targetUID;
        // A fresh, mutable list per node lets callers add children through getChildren() without a
        // setter.
        this.children = new ArrayList<>();
    }

    public static SemanticBrowserTreeNodeBuilder builder() {
        return new SemanticBrowserTreeNodeBuilder();
    }

    public String getId() {
        return this.id;
    }

    public String getLabel() {
        return this.label;
    }

    public String getKind() {
        return this.kind;
    }

    /**
     * Returns the typeName field, which the builder sets through setTypeName.
     */
    public String getType() {
        return this.typeName;
    }

    public String getIconURL() {
        return this.iconURL;
    }

    public String getTargetUID() {
        return this.targetUID;
    }

    /**
     * Returns the live list, not a copy, so additions change this node's children.
     */
    public List<SemanticBrowserTreeNode> getChildren() {
        return children;
    }

    public static final class SemanticBrowserTreeNodeBuilder {

        private String id;

        private String label;

        private String kind;

        private String typeName;

        private String iconURL;

        private String targetUID;

        private SemanticBrowserTreeNodeBuilder() {
        }

        public SemanticBrowserTreeNodeBuilder setId(String someId) {
            this.id = Objects.requireNonNull(someId);
            return this;
        }

        public SemanticBrowserTreeNodeBuilder setLabel(String someLabel) {
            // No null check, unlike the other required fields, so a node may have no label.
            this.label = someLabel;
            return this;
        }

        public SemanticBrowserTreeNodeBuilder setKind(String someKind) {
            this.kind = Objects.requireNonNull(someKind);
            return this;
        }

        public SemanticBrowserTreeNodeBuilder setTypeName(String someTypeName) {
            this.typeName = Objects.requireNonNull(someTypeName);
            return this;
        }

        public SemanticBrowserTreeNodeBuilder setIconURL(String someIconURL) {
            this.iconURL = Objects.requireNonNull(someIconURL);
            return this;
        }

        public SemanticBrowserTreeNodeBuilder setTargetUID(String someTargetUID) {
            // Nullable; a node need not point at a target.
            this.targetUID = someTargetUID;
            return this;
        }

        /**
         * Each call creates a new node with an empty child list, so one builder can produce
         * several independent nodes.
         */
        public SemanticBrowserTreeNode build() {
            return new SemanticBrowserTreeNode(this.id, this.label, this.kind, this.typeName, this.iconURL, this.targetUID);
        }

    }

}
