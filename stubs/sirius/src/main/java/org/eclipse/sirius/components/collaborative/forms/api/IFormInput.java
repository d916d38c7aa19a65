// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.collaborative.forms.api;

import org.eclipse.sirius.components.core.api.IRepresentationInput;

/**
 * An input aimed at a form.
 */
public interface IFormInput extends IRepresentationInput {
}
