package fr.brarivan.perseus.server.polarion.domain.api;

/**
 * Configuration obtained from an OSLC Polarion association describing which Workitem type and internal link type to
 * use while adding attachments to Polarion.
 */
public record PolarionAttachmentConfiguration(boolean enabled, String workitemType, String internalLinkType) {
    /**
     * Key under the association's custom options whose value is mapped onto this record.
     */
    public static final String ASSOCIATION_OPTION_KEY = "polarion.attachment.configuration";
}
