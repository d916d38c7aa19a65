/*
 * Link resource with its id, URL and description text.
 */
package fr.brarivan.perseus.server.jama.dto;

public record JamaLinkDTO(int id, String url, String description) implements IJamaResource {
}
