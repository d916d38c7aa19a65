// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.domain.services;

/**
 * A failed result with a message telling why.
 */
public record Failure<T>(String message) implements IResult<T> {
}
