package com.nordeno.identity.common.model;

import com.nordeno.identity.common.enums.EntityTypeEnum;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A pair of names from an accuracy evaluation file, with their languages and expected match result.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class EvaluateAccuracyFileItems {
    /**
     * Included in equals, so pairs with the same names but different ids are unequal.
     */
    private long id;
    private String ingestJobId;
    private String firstName;
    private String firstLang;
    private String secondName;
    private String secondLang;
    private EntityTypeEnum entityType;
    /**
     * Defaults to false when unset, so it reads as a non-match; the getter is isMatch().
     */
    private boolean match;
}
