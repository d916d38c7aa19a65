package fr.brarivan.perseus.server.services.api;

/**
 * Stand for an expandable node in a tree.
 * <p>
 * Either an intermediary container, either a model object.
 *
 */
public interface ITreeNode extends Comparable<ITreeNode> {

}
