/*
 * Attachment reference that carries only its numeric Jama id.
 */
package fr.brarivan.perseus.server.jama.dto;

public record JamaAttachmentDTO(int id) implements IJamaResource {
}
