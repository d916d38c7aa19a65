package fr.brarivan.perseus.server.dto.model;

/**
 * Represents a proxy referenced in a Model
 *
 */
public class ModelProxyDTO extends AbstractModelObject {

    /**
     * Points to the model that holds the referenced object.
     */
    private String modelUri;

    public String getModelUri() {
        return this.modelUri;
    }

    public void setModelUri(String uri) {
        this.modelUri = uri;
    }
}
