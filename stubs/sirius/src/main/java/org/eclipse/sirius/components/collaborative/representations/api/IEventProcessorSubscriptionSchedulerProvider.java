// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.collaborative.representations.api;

import reactor.core.scheduler.Scheduler;

/**
 * Gives the scheduler on which the streams of the event processors are published.
 */
public interface IEventProcessorSubscriptionSchedulerProvider {

    Scheduler getScheduler();
}
