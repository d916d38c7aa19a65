/*
 * Declares membership changes of an organization found by its name: inviting several accounts at
 * once, removing one account, and setting one account's role from a plain String. Each returns a
 * result with no value.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api;

import java.util.List;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;

/**
 * Service of the authorization bounded context.
 */
public interface IOrganizationUpdateService {

    IResult<Void> inviteMembers(ICause cause, String organizationName, List<UUID> accountIds);

    IResult<Void> removeMember(ICause cause, String organizationName, UUID accountId);

    IResult<Void> editOrganizationRole(ICause cause, String organizationName, UUID accountId, String newRole);

}
