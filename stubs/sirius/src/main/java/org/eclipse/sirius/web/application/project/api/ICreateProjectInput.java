// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.application.project.api;

import org.eclipse.sirius.components.core.api.IInput;

/**
 * An input creating a project.
 */
public interface ICreateProjectInput extends IInput {
}
