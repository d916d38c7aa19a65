// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.application.representation.controllers;

/**
 * The host's data fetcher of EditingContext.representations; Perseus keeps it out of its scan and answers that field itself, so the stand-in only gives the type.
 */
public class EditingContextRepresentationsDataFetcher {
}
