package fr.brarivan.ocp.application.admin.dto;

/**
 * GraphQL DTO used to expose the admin's fields.
 * 
 */
public record AdminDTO() {
}
