package fr.brarivan.perseus.server.oslc.api.graphql;

import java.util.List;

/**
 * Permitted link types and resource types on the target side.
 */
public class OslcLinking {

    private OslcLinkType linkType;

    private List<OslcType> types;

    /**
     * Neither argument is null-checked.
     */
    public OslcLinking(OslcLinkType linkType, List<OslcType> types) {
        this.linkType = linkType;
        this.types = types;
    }

    /**
     * @return the linkType
     */
    public OslcLinkType getLinkType() {
        return this.linkType;
    }

    /**
     * @return the types
     */
    public List<OslcType> getTypes() {
        return this.types;
    }

}
