/*
 * JPA entity for one supported language pair, stored as a display value and a code. Lombok
 * generates the accessors, equality, constructors and builder.
 */
package com.nordeno.identity.data.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
@AllArgsConstructor
@Builder
@Entity
public class SupportedLanguagePairEntity
{
    /**
     * The database identity column assigns this value on insert, so it stays null on a built
     * entity until the entity is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String languagePair;

    private String languagePairCode;
}
