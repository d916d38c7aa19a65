// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.trees;

/**
 * A tree representation, as its handlers receive it.
 */
public record Tree(String id, String targetObjectId, String descriptionId) {

    public String getId() {
        return this.id;
    }

    public String getDescriptionId() {
        return this.descriptionId;
    }
}
