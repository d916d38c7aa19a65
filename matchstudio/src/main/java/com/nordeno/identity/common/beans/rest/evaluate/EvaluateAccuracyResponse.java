/*
 * Lombok bean wrapping a list of EvaluateAccuracyRB results; the list stays null unless the
 * builder, constructor or setter assigns it.
 */
package com.nordeno.identity.common.beans.rest.evaluate;

import com.nordeno.identity.common.beans.rest.EvaluateAccuracyRB;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class EvaluateAccuracyResponse {
    List<EvaluateAccuracyRB> evaluations;
}
