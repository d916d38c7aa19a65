package fr.brarivan.perseus.server.app.properties;

import fr.brarivan.perseus.server.dto.meta.MetaclassDTO;
import fr.brarivan.perseus.server.meta.MetaclassQName;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The property mappings read from the JSON resource <code>perseus.properties.mappings</code>. Metaclasses are
 * keyed by their qualified name <code>nsUri#name</code>:
 * <ul>
 * <li><code>mappings</code>: the structural features shown, in order, with their labels;</li>
 * <li><code>objectFormMappings</code>: the features joined into an object's description.</li>
 * </ul>
 */
public class PropertyMappingsDefinition {

	private Map<String, List<WidgetMapping>> mappings = new HashMap<>();

	private Map<String, ObjectFormMapping> objectFormMappings = new HashMap<>();

	public Map<String, List<WidgetMapping>> getMappings() {
		return mappings;
	}

	public void setMappings(Map<String, List<WidgetMapping>> mappings) {
		this.mappings = mappings == null ? new HashMap<>() : mappings;
	}

	public Map<String, ObjectFormMapping> getObjectFormMappings() {
		return objectFormMappings;
	}

	public void setObjectFormMappings(Map<String, ObjectFormMapping> objectFormMappings) {
		this.objectFormMappings = objectFormMappings == null ? new HashMap<>() : objectFormMappings;
	}

	public boolean hasMapping(MetaclassDTO metaclass) {
		return mappings.containsKey(key(metaclass));
	}

	public boolean hasMapping(MetaclassQName metaclass) {
		return mappings.containsKey(metaclass.toString());
	}

	/**
	 * @return the widget mappings of the metaclass, empty when it has none
	 */
	public List<WidgetMapping> getMappings(MetaclassDTO metaclass) {
		return mappings.getOrDefault(key(metaclass), List.of());
	}

	public boolean hasObjectFormMapping(MetaclassDTO metaclass) {
		return objectFormMappings.containsKey(key(metaclass));
	}

	public boolean hasObjectFormMapping(MetaclassQName metaclass) {
		return objectFormMappings.containsKey(metaclass.toString());
	}

	public Optional<ObjectFormMapping> getObjectFormMapping(MetaclassDTO metaclass) {
		return Optional.ofNullable(objectFormMappings.get(key(metaclass)));
	}

	public Optional<ObjectFormMapping> getObjectFormMapping(MetaclassQName metaclass) {
		return Optional.ofNullable(objectFormMappings.get(metaclass.toString()));
	}

	private static String key(MetaclassDTO metaclass) {
		return metaclass.getURI().toString();
	}

}
