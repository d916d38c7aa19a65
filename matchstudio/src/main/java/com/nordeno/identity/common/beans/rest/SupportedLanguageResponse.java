/*
 * Response wrapper holding the supported language beans; the list stays null unless it is set.
 */
package com.nordeno.identity.common.beans.rest;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data @Builder @NoArgsConstructor @AllArgsConstructor
public class SupportedLanguageResponse {

    List<SupportedLanguageRB> supportedLanguages;
}
