/*
 * Contract for validating an owner name, capped at 40 characters.
 */
package fr.brarivan.ocp.domain.services.api;

import org.eclipse.sirius.web.domain.services.IResult;

public interface IOwnerNameService {

    int OWNER_NAME_LENGTH = 40;

    IResult<String> checkOwnerName(String unchecked);
}
