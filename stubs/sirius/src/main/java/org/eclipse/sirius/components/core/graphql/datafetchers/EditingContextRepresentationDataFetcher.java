// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.core.graphql.datafetchers;

/**
 * The host's data fetcher of EditingContext.representation; Perseus keeps it out of its scan and answers that field itself, so the stand-in only gives the type.
 */
public class EditingContextRepresentationDataFetcher {
}
