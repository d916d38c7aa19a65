/*
 * Lombok data holder for a language's id, name, code and count.
 */
package com.nordeno.identity.common.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SupportedLanguage {

    Long id;
    String language;
    String languageCode;
    /**
     * Primitive, so never null.
     */
    long count;

}
