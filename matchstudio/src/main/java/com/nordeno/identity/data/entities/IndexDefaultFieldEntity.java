/*
 * JPA entity holding one default field row: a field name, a display label, a search-display flag
 * and a numeric default, with Lombok generating accessors, builder and constructors.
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

@Entity
@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class IndexDefaultFieldEntity {

    /**
     * Stays null until the database assigns the identity value on insert.
     */
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String fieldName;
    private String displayName;
    private boolean displayOnSearch;
    private long defaultValue;

}
