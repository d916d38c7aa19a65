// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.application.studio.services;

/**
 * The host's workbench configuration of studio projects; Perseus keeps it out of its scan, so the stand-in only gives the type.
 */
public class StudioWorkbenchConfigurationProvider {
}
