// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.forms.description;

/**
 * A control of a form group: a widget, or an If/For structure around other controls.
 */
public interface AbstractControlDescription {
}
