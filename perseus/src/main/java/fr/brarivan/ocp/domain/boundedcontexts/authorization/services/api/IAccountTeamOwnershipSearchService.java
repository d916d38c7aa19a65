/*
 * Declares queries on team ownerships: by owner id, either as a full list or as a Window read from
 * a keyset position with a limit. It also declares an existence check for one team and owner pair,
 * and the optional ownership of one team.
 */
package fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api;

import fr.brarivan.ocp.domain.boundedcontexts.authorization.AccountTeamOwnership;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.web.domain.pagination.Window;
import org.springframework.data.domain.KeysetScrollPosition;

/**
 * Service of the authorization bounded context.
 */
public interface IAccountTeamOwnershipSearchService {

    List<AccountTeamOwnership> findAllByOwnerId(UUID ownerId);

    Window<AccountTeamOwnership> findAllByOwnerId(UUID ownerId, KeysetScrollPosition position, int limit);

    boolean existsByTeamIdAndOwnerId(UUID teamId, UUID ownerId);

    Optional<AccountTeamOwnership> findByTeamId(UUID teamId);

}
