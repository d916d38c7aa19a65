// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.view;

/**
 * A studio view definition; the stand-in has no studio, so this is only a type.
 */
public interface View {
}
