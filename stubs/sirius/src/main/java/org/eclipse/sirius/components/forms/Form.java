// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.forms;

/**
 * A form representation, as its event handlers receive it.
 */
public record Form(String id, String targetObjectId, String descriptionId, String label) {
}
