// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.collaborative.api;

/**
 * Creates a subscription manager for each new representation event processor.
 */
public interface ISubscriptionManagerFactory {

    ISubscriptionManager create();
}
