/*
 * Records, for one batch job, which source value stands for a person, an organization and a
 * location, and resolves a value back to its entity type.
 */
package com.nordeno.identity.common.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@AllArgsConstructor
@Builder
@Data
@EqualsAndHashCode
@NoArgsConstructor
@ToString
public class BatchNameTypeMapping {
    private Long    batchJobId;
    private String  person;
    private String  organization;
    private String  location;

    /**
     * Checks person, then organization, then location, so when two fields hold the same text the
     * earlier one wins. No match returns null, and a null value throws NullPointerException.
     */
    public EntityType getEntityTypeForValue(String value) {
        if (value.equals(getPerson())) {
            return EntityType.PERSON;
        }
        if (value.equals(getOrganization())) {
            return EntityType.ORGANIZATION;
        }
        if (value.equals(getLocation())) {
            return EntityType.LOCATION;
        }
        return null;
    }

    /**
     * All three fields start null, so getEntityTypeForValue returns null for every non-null value.
     */
    public static BatchNameTypeMapping emptyBatchNameTypeMapping(Long batchJobId) {
        return BatchNameTypeMapping.builder()
                .batchJobId (batchJobId)
                .person (null)
                .organization (null)
                .location (null)
                .build();
    }
}
