/*
 * Declares how an account's roles are edited. editAccountRoles takes the cause, a reference to the
 * account and a list of references to the new roles, all keyed by UUID, and returns an IResult
 * with no value.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Role;

import java.util.List;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.eclipse.sirius.web.domain.services.IResult;
import org.springframework.data.jdbc.core.mapping.AggregateReference;

/**
 * Service of the authorization bounded context.
 */
public interface IAccountRoleUpdateService {

    IResult<Void> editAccountRoles(ICause cause, AggregateReference<Account, UUID> account, List<AggregateReference<Role, UUID>> newRoles);

}
