/*
 * Groups snapshot-creation events that can report their owning project's id.
 */
package fr.brarivan.ocp.domain.boundedcontexts.history.events;

public interface ISnapshotCreatedEvent extends IHistoryEvent {
    String projectId();
}
