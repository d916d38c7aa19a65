/*
 * Response wrapper holding the language pair beans; the list stays null unless it is set.
 */
package com.nordeno.identity.common.beans.rest;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data @Builder @NoArgsConstructor @AllArgsConstructor
public class SupportedLanguagePairResponse {

    List<SupportedLanguagePairRB> supportedLanguagePairs;
}
