/*
 * Persists one field of a record-compare template: its name, comparison data type, weight, entity
 * type and a score used when the value is null.
 */
package com.nordeno.identity.data.entities;

import com.nordeno.identity.common.enums.RecordCompareDataTypesEnum;
import com.nordeno.identity.common.model.EntityType;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Entity
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class RecordCompareTemplateFieldEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String fieldName;
    @Enumerated(EnumType.STRING)
    private RecordCompareDataTypesEnum type;

    /**
     * Boxed types let weight and scoreIfNull be stored as null.
     */
    private Float weight;

    @Enumerated(EnumType.STRING)
    private EntityType entityType;

    private Double scoreIfNull;
}
