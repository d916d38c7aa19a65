// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.collaborative.forms.api;

import org.eclipse.sirius.components.forms.description.FormDescription;

/**
 * Gives the form shown in the properties view of an object.
 */
public interface IPropertiesDefaultDescriptionProvider {

    FormDescription getFormDescription();
}
