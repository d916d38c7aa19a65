// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.application.project.services.api;

/**
 * A nature given to the projects created from a template.
 */
public record ProjectTemplateNature(String id) {
}
