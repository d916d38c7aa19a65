// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.collaborative.handlers;

/**
 * The host's handler of representation description requests; Perseus keeps it out of its scan, so the stand-in only gives the type.
 */
public class GetRepresentationDescriptionEventHandler {
}
