/*
 * Records the outcome of an ingest run: the status, entity, linked, new and duplicate counts,
 * cluster ids, failures and an optional document id. combine merges two such results into a new
 * object without changing either input.
 */
package com.nordeno.identity.common.beans;

import com.nordeno.identity.common.enums.IngestStatusEnum;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class IngestStats {
    private IngestStatusEnum status;
    private int numEntities;
    private int numLinked;
    private int numNew;
    private int numDuplicate;
    private Set<String> clusterIds;
    /**
     * This initializer applies only with the no-args constructor. An instance from the builder
     * gets null here unless failures is set.
     */
    private List<IngestRecordFailure> failures = new ArrayList<>();
    @Builder.Default
    private Optional<String> docId = Optional.empty();

    public IngestStats combine(IngestStats other, IngestStatusEnum status) {
        // Both sides' cluster ids and failures must be non-null, because they are copied and added
        // to. Cluster ids are unioned, so an id present in both appears once, while failures are
        // simply concatenated.
        Set<String> combinedClusterIds = new HashSet<>(getClusterIds());
        List<IngestRecordFailure> combinedFailures = new ArrayList<>(failures);
        combinedClusterIds.addAll(other.getClusterIds());
        combinedFailures.addAll(other.getFailures());
        // Counts are summed: 3 new plus 2 new gives 5. The status comes from the argument, and
        // docId is taken from this instance, ignoring other's.
        return IngestStats.builder()
                .status(status)
                .numDuplicate(getNumDuplicate() + other.getNumDuplicate())
                .numLinked(getNumLinked() + other.getNumLinked())
                .numNew(getNumNew() + other.getNumNew())
                .numEntities(getNumEntities() + other.getNumEntities())
                .docId(getDocId())
                .clusterIds(combinedClusterIds)
                .failures(combinedFailures)
                .build();
    }
}
