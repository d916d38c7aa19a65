/*
 * Lombok bean that pairs one token with a language code string and has accessors, constructors and
 * a builder.
 */
package com.nordeno.identity.common.beans.rest;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class TokenWithLangCode {

    String token;
    String langCode;
}
