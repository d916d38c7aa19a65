/*
 * Stored mapping, per friend URI, from one Jama type id and label to an OSLC type URI.
 */
package fr.brarivan.perseus.server.jama.dto;

import java.util.UUID;

public record JamaTypeMappingDTO(UUID id, String friendUri, int jamaTypeId, String jamaTypeLabel, String oslcTypeUri) {
}
