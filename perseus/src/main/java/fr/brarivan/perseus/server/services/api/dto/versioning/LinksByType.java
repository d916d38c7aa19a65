package fr.brarivan.perseus.server.services.api.dto.versioning;

import java.util.List;

/**
 * Represents links grouped by a specific metaclass type.
 * Used to map a metaclass URI (typeUri) to a list of associated links.
 * 
 */
public class LinksByType {
    /**
     * typeUri is a metaclass URI that works as the grouping key.
     */
    private String typeUri;
    private List<Link> resources;

    public String getTypeUri() {
        return this.typeUri;
    }

    public void setTypeUri(String typeUri) {
        this.typeUri = typeUri;
    }

    public List<Link> getResources() {
        return this.resources;
    }

    public void setResources(List<Link> resources) {
        this.resources = resources;
    }

    @Override
    public String toString() {
        // The values are inserted unescaped, so a quote inside typeUri produces invalid JSON. The
        // key is written as "resource" while the field is named resources.
        return String.format("{\"typeUri\": \"%s\", \"resource\": %s}", typeUri, resources);
    }
}
