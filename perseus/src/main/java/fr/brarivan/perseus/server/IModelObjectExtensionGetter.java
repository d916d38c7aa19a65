package fr.brarivan.perseus.server;

import com.fasterxml.jackson.databind.JsonNode;

import org.springframework.lang.Nullable;

/**
 * Allows reading of model extensions from {@link IModelObject}.
 * @see IModelObject#accept(IModelObjectExtensionGetter)
 * @param <T> the type of deserialized extension
 */
public interface IModelObjectExtensionGetter<T> {

	/**
	 * @return The key ("name") of the used extension.
	 */
	String getExtensionKey();

	/**
	 * Reads the extension. Extensions are stored/exchanged as JSON but the getter
	 * can provide extension specific object.
	 * @param json the JSON node, may be <b>null</b>
	 * @return the specific object
	 */
	T read(@Nullable JsonNode json);

}
