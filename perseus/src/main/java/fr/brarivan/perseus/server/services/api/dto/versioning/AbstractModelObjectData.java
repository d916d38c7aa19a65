package fr.brarivan.perseus.server.services.api.dto.versioning;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The base object that defines all the common characteristics of an object contained in a model.
 * 
 *
 */
@JsonPropertyOrder({ "sfSettings", "extSettings" })
public class AbstractModelObjectData {

	/**
	 * The settings of this object structural features.
	 */
	protected SortedMap<String, Object> sfSettings;

	/**
	 * The settings for extra data about this object.
	 */
	protected SortedMap<String, Object> extSettings;

	/**
	 * Returns the JSON settings of this object structural features.
	 * <p>
	 * The map returned is sorted by setting key. This ensures that serialization will always give the same result.
	 * </p>
	 * 
	 * @return The JSON settings of this object structural features
	 */
	@JsonProperty(value = "sfSettings")
	@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
	public SortedMap<String, Object> getStructuralFeatureSettings() {
		// Lazy creation means callers can always add to the returned map without a null check. A
		// null passed to the setter is replaced by an empty TreeMap on the next read.
		if (sfSettings == null) {
			sfSettings = new TreeMap<>();
		}
		// The live map is returned, not a copy, so changes made by callers alter this object's
		// state.
		return sfSettings;
	}

	/**
	 * Sets the JSON settings of this object structural features.
	 * 
	 * @param someSettings
	 *            The settings to set
	 */
	@JsonProperty(value = "sfSettings")
	public void setStructuralFeatureSettings(SortedMap<String, Object> someSettings) {
		// The given map is kept as is, with no copy and no null check; if it is not a TreeMap, the
		// key order depends on the SortedMap implementation passed in.
		sfSettings = someSettings;
	}

	/**
	 * Return the settings for extra data about this object.
	 * <p>
	 * The map returned is sorted by setting key. This ensures that serialization will always give the same result.
	 * </p>
	 * 
	 * @return The settings for extra data about this object
	 */
	@JsonProperty(value = "extSettings")
	@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
	public SortedMap<String, Object> getExtensionSettings() {
		// Same lazy creation as the structural feature settings, so the extension getters and the
		// deserializers can write straight into this map.
		if (extSettings == null) {
			extSettings = new TreeMap<>();
		}
		return extSettings;
	}

	/**
	 * Sets the settings for extra data about this object.
	 * 
	 * @param someSettings
	 *            The settings to set
	 */
	@JsonProperty(value = "extSettings")
	public void setExtensionSettings(SortedMap<String, Object> someSettings) {
		// Kept without copying; a null here is replaced on the next getter call.
		extSettings = someSettings;
	}

	/**
	 * Tells whether both the structural feature and the extension settings are absent or empty.
	 * 
	 * @return <code>true</code> if no setting is defined, else <code>false</code>.
	 */
	@JsonIgnore
	public boolean isEmpty() {
		// The fields are read directly rather than through the getters, so checking for emptiness
		// never creates the maps.
		return (extSettings == null || extSettings.isEmpty()) && (sfSettings == null || sfSettings.isEmpty());
	}
}
