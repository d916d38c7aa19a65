// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.domain.services.api;

/**
 * The messages that the domain services put in their failures.
 */
public interface IMessageService {

    String notFound();

    String unexpectedError();

    String unauthorized();
}
