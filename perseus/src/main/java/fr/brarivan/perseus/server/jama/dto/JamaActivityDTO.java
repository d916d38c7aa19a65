/*
 * Activity entry naming the affected item id, its action and details.
 */
package fr.brarivan.perseus.server.jama.dto;

public record JamaActivityDTO(int id, String date, int item, String action, String details) implements IJamaResource {
}
