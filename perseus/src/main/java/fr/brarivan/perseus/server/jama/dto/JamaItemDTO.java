/*
 * Holds a Jama item that Jackson builds from JSON. It keeps the item's id, its project, its item
 * type id and a name taken from the nested fields map. The resolved type is not read from the
 * JSON. Callers attach it after construction with setType, so getType returns null until then, and
 * it is the only mutable state.
 */
package fr.brarivan.perseus.server.jama.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public class JamaItemDTO implements IJamaResource {
    private final int id;
    private final int project;
    private final int itemType;
    private final String name;
    /**
     * Excluded from Jackson binding, so JSON never fills or emits it; only setType sets it.
     */
    @JsonIgnore
    private JamaTypeDTO type;

    @JsonCreator
    public JamaItemDTO(@JsonProperty("id") int id,
                       @JsonProperty("project") int project,
                       @JsonProperty("itemType") int itemType,
                       @JsonProperty("fields") Map<String, Object> fields) {
        super();
        this.id = id;
        this.project = project;
        this.itemType = itemType;
        // String.valueOf turns a missing "name" key into the text "null" rather than a null
        // reference; a missing fields object throws NullPointerException here.
        this.name = String.valueOf(fields.get("name"));
    }

    @Override
    public int id() {
        return id;
    }

    public int getProject() {
        return project;
    }

    public String getName() {
        return name;
    }

    public int getItemType() {
        return itemType;
    }

    public JamaTypeDTO getType() {
        return type;
    }

    public void setType(JamaTypeDTO type) {
        this.type = type;
    }
}
