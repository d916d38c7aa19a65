// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.application.editingcontext.services;

/**
 * The host's dispatcher service; Perseus keeps it out of its scan, so the stand-in only gives the type (its dispatcher is {@link org.eclipse.sirius.web.starter.EditingContextDispatcher}).
 */
public class EditingContextDispatcher {
}
