package fr.brarivan.perseus.server.oslc.dto;

/**
 * DTO used for OSLC association message serialization
 */
public record OslcAssociationMessageDTO(
        String level,
        String message
) { }
