/*
 * Declares how a License is created from a name, version and content, tied to a cause, with the
 * outcome returned as an IResult.
 */
package fr.brarivan.ocp.domain.boundedcontexts.license.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.license.License;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;

/**
 * Service to manage license creation.
 */
public interface ILicenseCreationService {

	IResult<License> createLicense(ICause cause, String name, String version, String content);
}
