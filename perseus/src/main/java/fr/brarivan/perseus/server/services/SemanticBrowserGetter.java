/*
 * Turns the JSON stored under the semantic browser extension key into a SemanticBrowser using
 * Jackson's tree-to-value binding.
 */
package fr.brarivan.perseus.server.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.IModelObjectExtensionGetter;
import fr.brarivan.perseus.server.services.api.dto.links.SemanticBrowser;
import fr.brarivan.perseus.server.services.api.dto.versioning.DerivedModelObjectData;

import org.springframework.stereotype.Service;

/**
 * Reads the semantic browser extension of a model object.
 */
@Service
public class SemanticBrowserGetter implements IModelObjectExtensionGetter<SemanticBrowser> {

    /**
     * One ObjectMapper with default settings is made per getter and reused for every read, so
     * unknown JSON properties make binding fail.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public String getExtensionKey() {
        return DerivedModelObjectData.EXT_SEMANTIC_BROWSER;
    }

    @Override
    public SemanticBrowser read(JsonNode json) {
        // A missing node and an explicit JSON null both give null, so callers must handle a null
        // browser.
        if (json == null || json.isNull()) {
            return null;
        }
        try {
            return this.objectMapper.treeToValue(json, SemanticBrowser.class);
        } catch (JsonProcessingException e) {
            // Binding errors surface as an unchecked exception that wraps the Jackson error,
            // because read declares no checked exception.
            throw new IllegalArgumentException(e);
        }
    }

}
