// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.domain.services;

/**
 * A successful result with its data (null when there is none).
 */
public record Success<T>(T data) implements IResult<T> {
}
