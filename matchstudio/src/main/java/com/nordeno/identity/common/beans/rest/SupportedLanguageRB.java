/*
 * Converts a supported language model into its REST form in one direction only, copying id, name,
 * code and count.
 */
package com.nordeno.identity.common.beans.rest;

import com.nordeno.identity.common.model.SupportedLanguage;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data @Builder @NoArgsConstructor @AllArgsConstructor
public class SupportedLanguageRB {
    Long id;
    String language;
    String languageCode;
    /**
     * As a primitive, count defaults to zero and is serialized as a number, never as null.
     */
    long count;

    public static SupportedLanguageRB fromSupportedLanguage(SupportedLanguage supportedLanguage) {
        return SupportedLanguageRB.builder()
                .id(supportedLanguage.getId())
                .language(supportedLanguage.getLanguage())
                .languageCode(supportedLanguage.getLanguageCode())
                .count(supportedLanguage.getCount())
                .build();
    }
}
