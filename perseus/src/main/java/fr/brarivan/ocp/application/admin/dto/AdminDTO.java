package fr.brarivan.ocp.application.admin.dto;

/**
 * Kept only as an empty record; marked for removal, so new code should not depend on it.
 */
@Deprecated(forRemoval = true)
public record AdminDTO() {
}
