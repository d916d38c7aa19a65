/*
 * Checks a proposed model update and reports its problems as a list of strings.
 */
package fr.brarivan.perseus.server.services.api;

import fr.brarivan.perseus.server.dto.model.ModelUpdateDTO;

import java.util.List;

public interface IModelUpdateValidator {

	public List<String> validate(ModelUpdateDTO modelUpdate);
}
