package fr.brarivan.ocp.application.history.services;

import fr.brarivan.ocp.application.history.services.api.IObsoleteProjectRevisionsFinderService;
import fr.brarivan.ocp.application.history.services.api.TimeRange;
import fr.brarivan.ocp.domain.boundedcontexts.history.ProjectRevision;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Service implementation of {@link IObsoleteProjectRevisionsFinderService}.
 *
 */
@Service
public class ObsoleteProjectRevisionsFinderService implements IObsoleteProjectRevisionsFinderService {

    /**
     * Each range in the limit table is checked on its own and the results are concatenated. A
     * revision is only reported by a range whose TimeRange includes its creation instant, so
     * revisions outside every range are never reported.
     */
    @Override
    public List<ProjectRevision> findObsoleteRevisions(List<ProjectRevision> revisions, Instant currentInstant) {
        List<ProjectRevision> revisionsToDelete = new ArrayList<>();
        for (var entry : this.getLimits(currentInstant).entrySet()) {
            var range = entry.getKey();
            var maxRevisionsToKeep = entry.getValue();
            var obsoleteRevisions = this.findObsoleteRevisions(revisions, range, maxRevisionsToKeep);
            revisionsToDelete.addAll(obsoleteRevisions);
        }
        return revisionsToDelete;
    }

    public List<ProjectRevision> findObsoleteRevisions(List<ProjectRevision> revisions, TimeRange range, int maxRevisionsToKeep) {
        List<ProjectRevision> result = new ArrayList<>();

        var allRevisionsInRange = revisions.stream()
                .filter(revision -> range.includes(revision.getCreatedOn()))
                .sorted(this.getComparator(range.isCurrentRange()))
                .toList();
        var transientRevisions = allRevisionsInRange.stream()
                .filter(revision -> !revision.isSaved())
                .toList();

        // Deletes only as many transient revisions as needed to bring the range down to
        // maxRevisionsToKeep, counting saved revisions against the limit too. For example, 4
        // revisions in range with 3 transient and a limit of 1 gives min(3, 4 - 1) = 3. With 2
        // saved and 1 transient it gives min(1, 1) = 1. The outer max clamps to 0 when the range
        // already holds fewer revisions than the limit.
        long transientRevisionsToDelete = Math.max(0, Math.min(transientRevisions.size(), allRevisionsInRange.size() - maxRevisionsToKeep));

        // Takes transient revisions from the front of the sorted list, so the comparator chosen
        // for the range decides which ones survive.
        for (int i = 0; i < transientRevisionsToDelete; i++) {
            result.add(transientRevisions.get(i));
        }

        return result;
    }

    /**
     * Builds contiguous ranges walking backwards from now. There are 24 one-hour slots, then 6
     * one-day slots, then 3 seven-day slots, and everything back to the epoch falls in the final
     * slot. The LinkedHashMap keeps them in newest-to-oldest order. Each slot starts where the
     * previous one began, so slots never overlap as long as TimeRange treats its bounds
     * consistently.
     */
    private Map<TimeRange, Integer> getLimits(Instant now) {
        Map<TimeRange, Integer> limits = new LinkedHashMap<>();
        Instant reference = now;

        // We keep one transient revision per hour for the last 24 hours
        for (var i = 0; i < 24; i++) {
            // Only the first hourly slot, the one ending at now, is marked as the current range.
            // That changes the sort order used for it.
            TimeRange range = new TimeRange(reference.minus(1, ChronoUnit.HOURS), Duration.ofHours(1), i == 0);
            limits.put(range, 1);
            reference = range.fromInstant();
        }

        // We keep one transient revision per day for the 6 last days
        for (var i = 1; i <= 6; i++) {
            TimeRange range = new TimeRange(reference.minus(1, ChronoUnit.DAYS), Duration.ofDays(1));
            limits.put(range, 1);
            reference = range.fromInstant();
        }

        // We keep one transient revision per week for the 3 last weeks
        for (var i = 1; i <= 3; i++) {
            TimeRange range = new TimeRange(reference.minus(7, ChronoUnit.DAYS), Duration.ofDays(7));
            limits.put(range, 1);
            reference = range.fromInstant();

        }

        // We don't keep any other transient revision
        limits.put(new TimeRange(Instant.EPOCH, Duration.between(Instant.EPOCH, reference)), 0);

        return limits;
    }

    private Comparator<ProjectRevision> getComparator(boolean isCurrentRange) {
        if (isCurrentRange) {
            // If we are in the current range of time, the first revisions in the list are the newest. The other are older, and more recent
            // older one should be considered for deletion first
            return Comparator.comparing(ProjectRevision::getCreatedOn).reversed();
        }

        // For past ranges the oldest revisions come first and are deleted first, so the newest
        // transient revision in each slot is the one kept.
        return Comparator.comparing(ProjectRevision::getCreatedOn);
    }
}
