package fr.brarivan.perseus.server.meta;

/**
 * A metaclass as listed by Project.metaclassDescriptors: its uid, name and the URL of its icon.
 */
public record MetaclassDescriptorDTO(String id, String name, String iconURL) {
}
