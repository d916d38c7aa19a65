// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.domain.services;

/**
 * The result of a domain service: a {@link Success} with its data or a {@link Failure} with its message.
 *
 * @param <T> the type of the data of a success
 */
public sealed interface IResult<T> permits Success, Failure {
}
