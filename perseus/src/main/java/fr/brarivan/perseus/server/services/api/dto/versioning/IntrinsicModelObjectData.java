package fr.brarivan.perseus.server.services.api.dto.versioning;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import fr.brarivan.perseus.server.dto.model.ImageDTO;
import fr.brarivan.perseus.server.meta.MetaclassQName;
import fr.brarivan.perseus.server.services.api.dto.TypedModelObjectRef;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Optional;

/**
 * The data defined on a model's object located under the intrinsic part of a
 * model.
 * <p>
 * This class is not immutable.
 * </p>
 * 
 *
 */
@JsonPropertyOrder({ "name", "metaclass", "iconHash", "typedChildrenRefs", "sfSettings", "extSettings" })
@JsonDeserialize(using = IntrinsicModelObjectDataDeserializer.class)
public class IntrinsicModelObjectData extends AbstractModelObjectData {

	/**
	 * The extension setting key that stores the list of multi-valued reference URIs
	 * this object contains.
	 * <p>
	 * Is always of type List&lt;String&gt;
	 * </p>
	 * 
	 * @deprecated Multi value references are no longer stored at {@link IntrinsicModelObjectData} level.
	 */
	@Deprecated
	@JsonIgnore
	public static final String EXT_PERSEUS_CONTENT = "perseusContent";

	/**
	 * The extension setting key that stores the image associated with this object.
	 * <p>
	 * Used by {@link IntrinsicModelObjectData#getPerseusImageExtension()}
	 * </p>
	 */
	@JsonIgnore
	public static final String EXT_PERSEUS_IMAGE = "perseus:image";

	/**
	 * The icon Hash of the object.
	 * <p>
	 * `iconHash` is no longer used at the top level of the data object, see {@link ImageDTO} parameters.
	 * </p>
	 */
	private String iconHash;

	/**
	 * The title of the object.
	 * <p>
	 * `name` is no longer used at the top level of the data object.
	 * </p>
	 */
	private String name;

	/**
	 * The metaclass the model object.
	 */
	private MetaclassQName metaclass;

	/**
	 * The list of children of this object.
	 */
	private List<TypedModelObjectRef> typedChildrenRefs;
	
	

	/**
	 * Return the iconHash of this object.
	 * 
	 * @return The iconHash of the object
	 * @deprecated `iconHash` is no longer used
	 *             at the top level of the data object see {@link ImageDTO}
	 *             parameters
	 */
	@Nullable
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@Deprecated(since = "2025.1.0", forRemoval = false)
	public String getIconHash() {
		return iconHash;
	}

	/**
	 * Sets the iconHash of this object.
	 * 
	 * @param iconHash
	 *            The iconHash of the object to set
	 * @deprecated `iconHash` is no longer used
	 *             at the top level of the data object see {@link ImageDTO}
	 *             parameters
	 */
	@Deprecated(since = "2025.1.0", forRemoval = false)
	public void setIconHash(String iconHash) {
		this.iconHash = iconHash;
	}

	/**
	 * Return the name of this object.
	 * 
	 * @return The name of the object
	 * @deprecated `name` is no longer used at
	 *             the top level of the data object see {@link ImageDTO} parameters
	 */
	@Nullable
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	@Deprecated(since = "2025.1.0", forRemoval = false)
	public String getName() {
		return this.name;
	}

	/**
	 * Sets the name of this object.
	 * 
	 * @param name
	 *            The name of the object to set
	 * @deprecated `name` is no longer used at
	 *             the top level of the data object see {@link ImageDTO} parameters
	 */
	@Deprecated(since = "2025.1.0", forRemoval = false)
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Return the metaclass of this object.
	 * 
	 * @return The metaclass of the object
	 */
	public MetaclassQName getMetaclass() {
		return metaclass;
	}

	/**
	 * Sets the metaclass of this object.
	 * 
	 * @param metaclassQName
	 *            The metaclass of the object to set
	 */
	public void setMetaclass(MetaclassQName metaclassQName) {
		this.metaclass = metaclassQName;
	}

	/**
	 * Return the list of children defined under this object.
	 * 
	 * @return Return the list of children defined under this object.
	 */
	@Nullable
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	public List<TypedModelObjectRef> getTypedChildrenRefs() {
		return typedChildrenRefs;
	}

	/**
	 * Sets the value for the typed children references of this object.
	 * <p>
	 * Note: this method will not make a deep copy of the given list.
	 * </p>
	 * 
	 * @param typedChildrenRefs
	 *            The typed children references to set
	 */
	public void setTypedChildrenRefs(List<TypedModelObjectRef> typedChildrenRefs) {
		this.typedChildrenRefs = typedChildrenRefs;
	}

	/**
	 * Extracts the content of the '{@value IntrinsicModelObjectData#EXT_PERSEUS_IMAGE}' extension settings entry.
	 * 
	 * @return
	 *         <ul>
	 *         <li>{@link ImageDTO}: the content of the '{@value IntrinsicModelObjectData#EXT_PERSEUS_IMAGE}' entry if
	 *         not null and is an instance of {@link ImageDTO}.</li>
	 *         <li>{@link Optional#empty()}: if the '{@value IntrinsicModelObjectData#EXT_PERSEUS_IMAGE}' entry is
	 *         either null or not an instance of {@link ImageDTO}.</li>
	 *         </ul>
	 */
	@JsonIgnore
	public Optional<ImageDTO> getPerseusImageExtension() {
		return Optional.ofNullable(this.getExtensionSettings().get(EXT_PERSEUS_IMAGE)) //
				.filter(ImageDTO.class::isInstance) //
				.map(ImageDTO.class::cast);
	}

	/**
	 * Returns the stored list, or an empty list if the entry is absent.
	 * <p>
	 * Consult deprecation note in {@link IntrinsicModelObjectData#EXT_PERSEUS_CONTENT}.
	 * </p>
	 * 
	 * @return Returns the list of multi-valued references this object contains
	 * @deprecated This method is no longer used, multi-valued references are now
	 *             encoded as a structural feature setting.
	 */
	@Deprecated(forRemoval = false, since = "2025.8.0")
	@JsonIgnore
	@SuppressWarnings("unchecked")
	public List<String> getPerseusContentExtension() {
		return Optional.ofNullable((List<String>) this.getExtensionSettings().get(EXT_PERSEUS_CONTENT)).orElseGet(List::of);
	}
	
	/**
	 * Intrinsic data are never considered empty.
	 * 
	 * @return <code>false</code>: intrisic data will never be empty.
	 */
	@Override
	@JsonIgnore
	public boolean isEmpty() {
		return false;
	}
}
