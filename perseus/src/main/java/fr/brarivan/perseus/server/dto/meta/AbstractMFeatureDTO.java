package fr.brarivan.perseus.server.dto.meta;

/**
 * Common type of the members of a classifier: structural features of metaclasses and literals of enums.
 */
public abstract class AbstractMFeatureDTO {

}
