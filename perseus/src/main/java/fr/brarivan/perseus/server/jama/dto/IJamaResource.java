package fr.brarivan.perseus.server.jama.dto;

/**
 * Common contract for Jama DTOs that expose a numeric resource id.
 */
public interface IJamaResource {
	int id();
}
