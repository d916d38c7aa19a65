package com.nordeno.identity.data.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.MapsId;
import jakarta.persistence.OneToOne;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Which values of a batch file's name-type column stand for a person, an organization or a
 * location. It shares its id with the batch search job that owns it.
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(of = "id")
@ToString(exclude = "batchSearchJob")
public class BatchNameTypeMappingEntity {

    @Id
    private Long id;

    @OneToOne
    @MapsId
    @JoinColumn(name = "batch_search_job_id")
    private BatchSearchJobEntity batchSearchJob;

    private String person;
    private String organization;
    private String location;
}
