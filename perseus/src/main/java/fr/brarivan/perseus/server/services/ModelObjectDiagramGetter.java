/*
 * Turns a model object's "perseus:image" extension JSON into a ModelDiagram. The hash becomes an
 * image URL from the URI provider, scoped to this project and model. Optional width and height are
 * copied over, and each imageMap entry becomes an image map area. toAreaDTO fills in defaults for
 * a missing shape, coordinate list or URI list.
 */
package fr.brarivan.perseus.server.services;

import com.fasterxml.jackson.databind.JsonNode;

import fr.brarivan.perseus.server.IModelObjectExtensionGetter;
import fr.brarivan.perseus.server.common.services.api.IUriProvider;
import fr.brarivan.perseus.server.dto.model.ImageMapAreaDTO;
import fr.brarivan.perseus.server.services.api.modelobject.BasicDiagramImageID;
import fr.brarivan.perseus.server.services.api.modelobject.ModelDiagram;

import java.net.URI;
import java.util.List;
import java.util.Objects;
import java.util.stream.StreamSupport;

public class ModelObjectDiagramGetter implements IModelObjectExtensionGetter<ModelDiagram> {

    /**
     * The top level key for the diagram extension object.
     */
    public static final String PERSEUS_IMAGE_EXTENSION_KEY = "perseus:image";

    /**
     * projectId and modelId are fixed at construction and combine with each hash to form the
     * diagram image id.
     */
    private final IUriProvider uriProvider;
    private final String projectId;
    private final long modelId;

    public ModelObjectDiagramGetter(String projectId, long modelId, IUriProvider uriProvider) {
        this.projectId = Objects.requireNonNull(projectId);
        this.modelId = modelId;
        this.uriProvider = Objects.requireNonNull(uriProvider);
    }

    @Override
    public String getExtensionKey() {
        return ModelObjectDiagramGetter.PERSEUS_IMAGE_EXTENSION_KEY;
    }

    @Override
    public ModelDiagram read(JsonNode perseusImage) {
        ModelDiagram result = null;

        ModelDiagram.ModelDiagramDTOBuilder mdBuilder = ModelDiagram.ModelDiagramDTOBuilder.create();
        // The hash is required: Jackson's get returns null for a missing field, and asText on it
        // then throws NullPointerException.
        String hash = perseusImage.get("hash").asText();
        mdBuilder.setImageURL(this.uriProvider.getURI(new BasicDiagramImageID(projectId, modelId, hash), IUriProvider.UriKind.DIAGRAM_IMAGE).toString());
        if (perseusImage.hasNonNull("width")) {
            // Jackson's intValue gives 0 for non-numeric nodes, so a textual width is read as 0.
            mdBuilder.setWidth(perseusImage.get("width").intValue());
        }
        if (perseusImage.hasNonNull("height")) {
            mdBuilder.setHeight(perseusImage.get("height").intValue());
        }

        if (perseusImage.hasNonNull("imageMap")) {
            // Array elements are converted in their JSON order, which is preserved in the
            // resulting list.
            List<ImageMapAreaDTO> areas = StreamSupport.stream(perseusImage.get("imageMap").spliterator(), false).map(this::toAreaDTO).toList();
            mdBuilder.setImageMap(areas);
        }

        result = mdBuilder.build();

        return result;
    }

    private ImageMapAreaDTO toAreaDTO(JsonNode node) {
        ImageMapAreaDTO result = new ImageMapAreaDTO();

        String shape;
        if (node.hasNonNull("shape")) {
            shape = node.get("shape").asText();
        } else {
            // a missing shape defaults to a rectangle
            shape = "RECT";
        }
        // The shape must match an enum constant name exactly, case included, or valueOf throws
        // IllegalArgumentException.
        result.setShape(ImageMapAreaDTO.Shape.valueOf(shape));

        int[] coords;
        if (node.hasNonNull("coords")) {
            // asInt also parses numeric text, so [10, 20, "30"] becomes {10, 20, 30}, while
            // unparsable entries become 0.
            coords = StreamSupport.stream(node.get("coords").spliterator(), false).mapToInt(JsonNode::asInt).toArray();
        } else {
            // missing coords default to an empty array
            coords = new int[0];
        }
        result.setCoords(coords);

        List<URI> uris;
        if (node.hasNonNull("uris")) {
            // URI.create throws IllegalArgumentException for any entry with invalid URI syntax.
            uris = StreamSupport.stream(node.get("uris").spliterator(), false).map(JsonNode::asText).map(URI::create).toList();
        } else {
            // missing uris default to an empty list
            uris = List.of();
        }
        result.setUris(uris);

        return result;
    }

}
