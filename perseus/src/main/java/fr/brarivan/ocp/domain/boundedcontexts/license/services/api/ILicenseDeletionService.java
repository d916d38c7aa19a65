package fr.brarivan.ocp.domain.boundedcontexts.license.services.api;

import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;

/**
 * Used to delete licenses.
 */
public interface ILicenseDeletionService {

    /**
     * Deletes the license given its identifier.
     *
     * @param cause
     *            The cause of the deletion
     * @param licenseId
     *            The identifier of the license to delete
     * @return A result describing the success/failure of the operation:
     *         <ul>
     *         <li><code>Success</code> when the license was successfully deleted.</li>
     *         <li><code>Failure 404</code> when the license does not exists.</li>
     *         </ul>
     */
    IResult<Void> deleteLicense(ICause cause, UUID licenseId);
}
