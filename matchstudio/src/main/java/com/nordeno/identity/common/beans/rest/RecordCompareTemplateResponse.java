/*
 * Wraps a list of template beans for a REST response; Lombok generates the accessors, builder and
 * constructors.
 */
package com.nordeno.identity.common.beans.rest;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RecordCompareTemplateResponse {
    List<RecordCompareTemplateRB> recordCompareTemplates;
}
