package fr.brarivan.perseus.server.services.api.dto.versioning;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import fr.brarivan.perseus.server.services.api.dto.links.SemanticBrowser;

import java.util.Objects;
import java.util.Optional;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The data of a model's object defined under the derived model.
 * 
 *
 */
@JsonPropertyOrder({ "iconHash", "title", "sfSettings", "extSettings" })
@JsonDeserialize(using = DerivedModelObjectDataDeserializer.class)
public class DerivedModelObjectData extends AbstractModelObjectData {

    /**
     * The extension setting key for the parent identifier.
     * <p>
     * Used by {@link DerivedModelObjectData#getParentId()} and
     * {@link DerivedModelObjectData#setParentId(String)}.
     * </p>
     */
    @JsonIgnore
    public static final String EXT_PARENT = "perseus:parent";

    /**
     * The extension setting key for the list of owned representation descriptor
     * identifiers.
     * <p>
     * Used by
     * {@link DerivedModelObjectData#getOwnedRepresentationDescriptors()}.
     * </p>
     */
    @JsonIgnore
    public static final String EXT_OWNED_DESCRIPTORS = "perseus:ownedDescriptors";

    /**
     * The extension setting key for the semantic browser data.
     */
    @JsonIgnore
    public static final String EXT_SEMANTIC_BROWSER = "capella.semantic.browser";

    /**
     * The derived model's object icon hash.
     */
    private String iconHash;

    /**
     * The derived model's object title.
     */
    private String title;

    /**
     * Return the iconHash of this object.
     * 
     * @return The iconHash of the object
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public String getIconHash() {
        return iconHash;
    }

    /**
     * Sets the iconHash of this object.
     * 
     * @param iconHash
     *            The icon hash of the object to set
     */
    public void setIconHash(String iconHash) {
        this.iconHash = iconHash;
    }

    /**
     * Return the title of this object.
     * 
     * @return The title of the object
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public String getTitle() {
        return title;
    }

    /**
     * Sets the title of this object.
     * 
     * @param title
     *            The title of the object to set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Extracts the content of the '{@value DerivedModelObjectData#EXT_PARENT}'
     * extension setting entry.
     * 
     * @return
     *         <ul>
     *         <li>{@link String}: the & only value of the '
     *         {@value DerivedModelObjectData#EXT_PARENT}' entry.</li>
     *         <li>{@link Optional#empty()}: if the '
     *         {@value DerivedModelObjectData#EXT_PARENT}' entry is either null or
     *         not a '<code>String</code>'.</li>
     *         </ul>
     */
    @JsonIgnore
    public Optional<String> getParentId() {
        // Any non-String value stored under this key, such as a number left by the deserializer,
        // is treated as absent.
        return Optional.ofNullable(this.getExtensionSettings().get(EXT_PARENT)) //
                .filter(String.class::isInstance).map(String.class::cast);
    }

    /**
     * Stores this given identifier of parent into the '{@value DerivedModelObjectData#EXT_PARENT}' extension
     * setting entry.
     * 
     * @param parentId The identifier for the parent object to store.
     */
    @JsonIgnore
    public void setParentId(String parentId) {
        // A null parent is rejected; use clearParentId to remove the entry.
        this.getExtensionSettings().put(EXT_PARENT, Objects.requireNonNull(parentId));
    }

    /**
     * Clear the parent stored inside the '{@value DerivedModelObjectData#EXT_PARENT}' extension setting
     * entry.
     * That method have no effect if there was no existent '{@value DerivedModelObjectData#EXT_PARENT}'
     * persisted.
     */
    @JsonIgnore
    public void clearParentId() {
        // The map is created if needed, so clearing on a fresh object leaves an empty map behind.
        this.getExtensionSettings().remove(EXT_PARENT);
    }

    /**
     * If needed, initialize, and return the '
     * {@value DerivedModelObjectData#EXT_OWNED_DESCRIPTORS}' extension setting
     * entry, a list of identifiers.
     * 
     * @return The modifiable sorted set of identifier of representation descriptors
     *         owned by that object.
     */
    @SuppressWarnings("unchecked")
    @JsonIgnore
    public SortedSet<String> getOwnedRepresentationDescriptors() {
        // The set is stored the first time it is read, so additions persist. If the entry holds a
        // value that is not a SortedSet, the cast fails with a ClassCastException.
        return (SortedSet<String>) this.getExtensionSettings().computeIfAbsent(EXT_OWNED_DESCRIPTORS,
                k -> new TreeSet<>());
    }

    /**
     * Extracts the content of the '{@value DerivedModelObjectData#EXT_SEMANTIC_BROWSER}'
     * extension setting entry.
     * 
     * @return
     *         <ul>
     *         <li>{@link Optional} of the semantic browser data stored inside the
     *         '{@value DerivedModelObjectData#EXT_SEMANTIC_BROWSER}' entry.</li>
     *         <li>{@link Optional#empty()}: if the '
     *         {@value DerivedModelObjectData#EXT_SEMANTIC_BROWSER}' entry is absent, null or not a
     *         {@link SemanticBrowser}.</li>
     *         </ul>
     */
    @JsonIgnore
    public Optional<SemanticBrowser> getSemanticBrowserExtension() {
        // An entry of another type is reported as empty instead of raising an error.
        return Optional.ofNullable(this.getExtensionSettings().get(EXT_SEMANTIC_BROWSER)) //
                .filter(SemanticBrowser.class::isInstance).map(SemanticBrowser.class::cast);
    }

    /**
     * Tells whether this derived object defines no data.
     * 
     * @return <code>true</code> is this derived object define no data, else <code>false</code>.
     */
    @Override
    @JsonIgnore
    public boolean isEmpty() {
        // An object that carries only a title or an icon hash is still considered non-empty.
        return super.isEmpty() && title == null && iconHash == null;
    }

}
