package fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Organization;

import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;
import org.springframework.data.jdbc.core.mapping.AggregateReference;

/**
 * The project team ownership transfer service.
 *
 *
 */
public interface IProjectTeamOwnershipTransferService {

    /**
     * Hands the projects and teams owned by the current owner to the new owner (an account or an
     * organization).
     */
    IResult<Void> transferOwnershipAccount(ICause cause, AggregateReference<Account, UUID> currentOwner, Account newOwner);

    IResult<Void> transferOwnershipOrganization(ICause cause, AggregateReference<Account, UUID> currentOwner, Organization newOwner);

}
