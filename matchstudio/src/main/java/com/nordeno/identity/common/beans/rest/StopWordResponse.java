/*
 * Groups stop word entries under one language code; Lombok supplies accessors, a builder and both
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
@AllArgsConstructor
@NoArgsConstructor
public class StopWordResponse {

    String langCode;

    List<SingleStopWord> stopWords;
}
