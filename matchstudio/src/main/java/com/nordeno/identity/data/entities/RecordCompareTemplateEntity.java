/*
 * Template entity that owns its field rows, which point back to it through the
 * record_compare_template_id column.
 */
package com.nordeno.identity.data.entities;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A named set of record compare fields within a project; its fields are saved and removed with it.
 */
@Entity
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@ToString
public class RecordCompareTemplateEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String templateName;

    private Long projectId;

    /**
     * Builder.Default keeps the empty list for builder-made templates; without it the builder
     * would set fields to null. Cascade ALL with orphanRemoval saves fields with their template
     * and deletes any field dropped from this list. EAGER loads the fields with every template.
     */
    @Builder.Default
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @JoinColumn(name = "record_compare_template_id")
    private List<RecordCompareTemplateFieldEntity> fields = new ArrayList<>();
}
