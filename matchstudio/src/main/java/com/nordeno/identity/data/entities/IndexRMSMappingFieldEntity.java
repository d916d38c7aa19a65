/*
 * JPA entity describing how one imported field maps into an Elasticsearch index and how it is
 * shown on search and result screens. Lombok generates the accessors, equals/hashCode, toString,
 * builder and both constructors. Three eagerly fetched element collections keep per-field maps and
 * a list in separate tables, joined back through the id column.
 */
package com.nordeno.identity.data.entities;

import com.nordeno.identity.common.enums.ElasticsearchDataTypesEnum;
import com.nordeno.identity.common.enums.FieldWidthEnum;
import com.nordeno.identity.common.enums.GroupFieldMappingEnum;
import com.nordeno.identity.common.model.EntityType;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.MapKeyColumn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Entity
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class IndexRMSMappingFieldEntity {

    /**
     * The database assigns this through an identity column on insert, so it stays null until the
     * entity is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String fieldHeader;
    private String displayName;
    private ElasticsearchDataTypesEnum esDataFieldType;
    private EntityType entityType;
    private Float defaultWeight;
    private boolean displayOnResult;
    private boolean displayOnSearch;
    private String searchDisplayType;
    /**
     * Being primitives, both positions read 0 when never set.
     */
    private int searchPosition;
    private int resultPosition;
    private FieldWidthEnum fieldWidthType;
    private boolean enableImport;
    private boolean multiValued;
    private String delimiter;
    private boolean groupedField;
    private boolean combinedField;
    /**
     * Lombok drops the "is" prefix for boolean fields, so the accessors are isPrimaryKey() and
     * setPrimaryKey().
     */
    private boolean isPrimaryKey;
    private String entityTypeFieldName;
    private boolean combineAddressToString;

    /**
     * Each key lands in the entity_type_map_id column. Eager fetching loads the map together with
     * the entity.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @MapKeyColumn(name = "entity_type_map_id")
    @CollectionTable(joinColumns = @JoinColumn(name = "id"))
    private Map<EntityType,String> entityTypeMap = new HashMap<>();

    @ElementCollection(fetch = FetchType.EAGER)
    @MapKeyColumn(name = "group_field_map_id")
    @CollectionTable(joinColumns = @JoinColumn(name = "id"))
    private Map<GroupFieldMappingEnum,Long> groupFieldMapping = new HashMap<>();

    /**
     * This collection table has an explicit name, unlike the two maps above. Each Long is stored
     * as one row, so repeated values are kept.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "indexrmsmapping_field_entity_combined_string_address_fields", joinColumns = @JoinColumn(name = "id"))
    @Column(name = "combined_string_address_fields")
    private List<Long> combinedStringAddressFields = new ArrayList<>();
}
