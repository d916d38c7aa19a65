/*
 * Pairs an overall search score with its per-field scores; the primitive score defaults to 0 and
 * is never null.
 */
package com.nordeno.identity.common.beans.rest;

import com.nordeno.identity.common.model.FieldScore;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SearchExplanationRB {

    float score;
    List<FieldScore> fieldScores;
}
