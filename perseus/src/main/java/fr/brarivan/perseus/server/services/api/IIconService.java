/*
 * Declares icon lookup, checking, upload and path resolution for projects, models and model
 * elements.
 */
package fr.brarivan.perseus.server.services.api;

import fr.brarivan.perseus.server.IIcon;
import fr.brarivan.perseus.server.services.api.graphql.UploadIconsInput;

import java.util.List;

public interface IIconService {

	IIcon getIcon(String projectId);

	List<String> checkIcons(List<String> names);

	void uploadIcons(UploadIconsInput input);

	/**
	 * The two overloads find an element's icon path from either a numeric id or a model name.
	 */
	String getIconPath(String modelElementId, long id);

	String getIconPath(String modelElementId, String modelName);

	String getModelIconPath(String element);
}
