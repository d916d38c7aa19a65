/*
 * Maps a supported language pair between its model object and its REST form in both directions,
 * copying id, display name and code field by field.
 */
package com.nordeno.identity.common.beans.rest;

import com.nordeno.identity.common.model.SupportedLanguagePair;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data @Builder @NoArgsConstructor @AllArgsConstructor
public class SupportedLanguagePairRB {
    Long id;
    String languagePair;
    String languagePairCode;

    public static SupportedLanguagePairRB fromSupportedLanguagePair(SupportedLanguagePair supportedLanguagePair) {
        return SupportedLanguagePairRB.builder()
                .id(supportedLanguagePair.getId())
                .languagePair(supportedLanguagePair.getLanguagePair())
                .languagePairCode(supportedLanguagePair.getLanguagePairCode())
                .build();
    }

    /**
     * Returns the model type rather than the bean, so incoming REST data can be turned back into a
     * SupportedLanguagePair; a field added to either class must be copied here and in the method
     * above.
     */
    public static SupportedLanguagePair fromSupportedLanguagePairRB(SupportedLanguagePairRB supportedLanguagePairRB) {
        return SupportedLanguagePair.builder()
                .id(supportedLanguagePairRB.getId())
                .languagePair(supportedLanguagePairRB.getLanguagePair())
                .languagePairCode(supportedLanguagePairRB.getLanguagePairCode())
                .build();
    }

}
