/*
 * Jama item type with its id, key, display label and image reference.
 */
package fr.brarivan.perseus.server.jama.dto;

public record JamaTypeDTO(int id, String typeKey, String
		display, String image) implements IJamaResource {
}
