/*
 * Carries the left and right record lists of a comparison, each record being a map of field names
 * to values.
 */
package com.nordeno.identity.common.model;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class RecordCompareRequest {

    List<Map<String,Object>> left;
    List<Map<String,Object>> right;

    public void validate() {
        // Nulls are tested before isEmpty, so a missing list gets this message rather than a
        // NullPointerException.
        if (null == left || null == right || left.isEmpty() || right.isEmpty()) {
            throw new IllegalArgumentException("Record lists must be non-empty.");
        }
        // Reached only with both lists non-empty, so this rejects any list holding two or more
        // records.
        if (left.size() != 1 || right.size() != 1) {
            throw new IllegalArgumentException("Left and right record lists must each contain exactly one record.");
        }
    }
}
