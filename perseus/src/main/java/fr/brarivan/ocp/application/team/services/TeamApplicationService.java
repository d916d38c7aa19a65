/*
 * Bridges request inputs and the domain team services: each mutation forwards its input and ids to
 * a creation, update or deletion service and turns the returned IResult into an ErrorPayload or a
 * success payload. Member operations first resolve the username to an account through the account
 * search service, so the update service only ever receives account ids. Reads go through the team
 * search service and the team mapper, running in read-only transactions, while every mutation runs
 * in its own read-write transaction. The shared toPayload helper keeps the Failure and Success
 * mapping in one place for the methods that return no data.
 */
package fr.brarivan.ocp.application.team.services;

import fr.brarivan.ocp.application.account.dto.UserDTO;
import fr.brarivan.ocp.application.team.dto.AddTeamMemberInput;
import fr.brarivan.ocp.application.team.dto.CreateTeamInput;
import fr.brarivan.ocp.application.team.dto.CreateTeamSuccessPayload;
import fr.brarivan.ocp.application.team.dto.DeleteTeamInput;
import fr.brarivan.ocp.application.team.dto.GrantProjectAccessInput;
import fr.brarivan.ocp.application.team.dto.RemoveTeamMemberInput;
import fr.brarivan.ocp.application.team.dto.RenameTeamInput;
import fr.brarivan.ocp.application.team.dto.RevokeProjectAccessInput;
import fr.brarivan.ocp.application.team.dto.TeamDTO;
import fr.brarivan.ocp.application.team.services.api.ITeamApplicationService;
import fr.brarivan.ocp.application.team.services.api.ITeamMapper;
import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Membership;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Team;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.ITeamCreationService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.ITeamDeletionService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.ITeamSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.ITeamUpdateService;
import fr.brarivan.ocp.domain.services.api.IOCPMessageService;

import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IInput;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.core.api.SuccessPayload;
import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Team application service.
 */
@Service
public class TeamApplicationService implements ITeamApplicationService {

    private final ITeamCreationService teamCreationService;

    private final ITeamSearchService teamSearchService;

    private final ITeamUpdateService teamUpdateService;

    private final ITeamDeletionService teamDeletionService;

    private final ITeamMapper teamMapper;

    private final IAccountSearchService accountSearchService;

    /**
     * Supplies the text for the error returned when a username matches no account.
     */
    private final IOCPMessageService messageService;

    /**
     * Each dependency is checked with requireNonNull, so a missing bean fails at construction
     * rather than on the first request.
     */
    public TeamApplicationService(ITeamCreationService teamCreationService, ITeamSearchService teamSearchService, ITeamUpdateService teamUpdateService,
            ITeamDeletionService teamDeletionService,
            ITeamMapper teamMapper, IAccountSearchService accountSearchService, IOCPMessageService messageService) {
        this.teamCreationService = Objects.requireNonNull(teamCreationService);
        this.teamSearchService = Objects.requireNonNull(teamSearchService);
        this.teamUpdateService = Objects.requireNonNull(teamUpdateService);
        this.teamDeletionService = Objects.requireNonNull(teamDeletionService);
        this.teamMapper = Objects.requireNonNull(teamMapper);
        this.accountSearchService = Objects.requireNonNull(accountSearchService);
        this.messageService = Objects.requireNonNull(messageService);
    }

    /**
     * Yields an empty Optional when no team has this id; otherwise the team is mapped through
     * teamMapper, which also loads the project roles.
     */
    @Override
    @Transactional(readOnly = true)
    public Optional<TeamDTO> findById(UUID teamId) {
        return this.teamSearchService.findById(teamId).map(teamMapper::toDTO);
    }

    /**
     * The page keeps its size and total metadata; only the content is converted, one teamMapper
     * call per team.
     */
    @Override
    @Transactional(readOnly = true)
    public Page<TeamDTO> findAll(Pageable pageable) {
        return this.teamSearchService.findAll(pageable).map(teamMapper::toDTO);
    }

    @Override
    @Transactional
    public IPayload createTeam(CreateTeamInput input) {
        // This default is what gets returned if the result is neither a Failure nor a Success: an
        // error with an empty message.
        IPayload payload = new ErrorPayload(input.id(), "");

        // The input itself goes to the creation service along with the name.
        IResult<Team> result = this.teamCreationService.createTeam(input, input.name());
        if (result instanceof Failure<Team> failure) {
            payload = new ErrorPayload(input.id(), failure.message());
        } else if (result instanceof Success<Team> success) {
            // The created team is mapped inside the same transaction, so its access rules and
            // roles are read before commit.
            payload = new CreateTeamSuccessPayload(input.id(), this.teamMapper.toDTO(success.data()));
        }
        return payload;
    }

    @Override
    @Transactional
    public IPayload renameTeam(RenameTeamInput input) {
        // The input is passed along with the team id and new name.
        IResult<Team> result = this.teamUpdateService.renameTeam(input, input.teamId(), input.newName());
        // This starts as null, and stays null if the result is neither a Failure nor a Success.
        IPayload payload = null;
        if (result instanceof Failure<Team> failure) {
            payload = new ErrorPayload(input.id(), failure.message());
        } else if (result instanceof Success) {
            // A successful rename returns only the request id, not the renamed team.
            payload = new SuccessPayload(input.id());
        }
        return payload;
    }

    @Override
    @Transactional
    public IPayload deleteTeam(DeleteTeamInput input) {
        IResult<Void> result = this.teamDeletionService.deleteTeam(input, input.teamId());

        // The result carries no data, so toPayload only reports success or the failure message.
        return toPayload(input, result);
    }

    @Override
    @Transactional
    public IPayload addMember(AddTeamMemberInput input) {
        // The username must match an account; when none does, the update service is never called
        // and a not-found error is returned instead.
        Optional<Account> optionalAccountDTO = this.accountSearchService.findByUsername(input.username());
        if (optionalAccountDTO.isPresent()) {
            // The domain service works with account ids, so the resolved account's id replaces the
            // username here.
            IResult<Void> result = this.teamUpdateService.addMember(input, input.teamId(), optionalAccountDTO.get().getId());
            return toPayload(input, result);
        }
        return new ErrorPayload(input.id(), this.messageService.notFound());
    }

    @Override
    @Transactional
    public IPayload removeMember(RemoveTeamMemberInput input) {
        // The same username-to-account resolution as addMember, returning the same not-found error
        // when no account matches.
        Optional<Account> optionalAccountDTO = this.accountSearchService.findByUsername(input.username());
        if (optionalAccountDTO.isPresent()) {
            IResult<Void> result = this.teamUpdateService.removeMember(input, input.teamId(), optionalAccountDTO.get().getId());
            return toPayload(input, result);
        }
        return new ErrorPayload(input.id(), this.messageService.notFound());
    }

    @Override
    @Transactional(readOnly = true)
    public List<UserDTO> findMembersById(@NotNull UUID teamId) {
        // An unknown team gives an empty membership set, and so an empty id list. For example, a
        // team with two memberships yields the two member account ids taken from their aggregate
        // references.
        List<UUID> memberIds = this.teamSearchService.findById(teamId)
                .map(Team::getMemberships)
                .orElse(Set.of())
                .stream()
                .map(Membership::getMember)
                .map(AggregateReference::getId)
                .toList();
        // Each account returned for those ids becomes a UserDTO carrying just its id and username.
        return this.accountSearchService.findAllById(memberIds).stream()
                .map(account -> new UserDTO(account.getId(), account.getUsername()))
                .toList();
    }

    @Override
    @Transactional
    public IPayload grantProjectAccess(GrantProjectAccessInput input) {
        // The project is passed as its string id together with the role id; the outcome comes back
        // as a payloadless result.
        IResult<Void> result = this.teamUpdateService.grantAccess(input, input.teamId(), input.projectId(), input.projectRoleId());
        return toPayload(input, result);
    }

    @Override
    @Transactional
    public IPayload revokeProjectAccess(RevokeProjectAccessInput input) {
        // Revocation is keyed only by team and project, so no role is needed to identify the
        // access being removed.
        IResult<Void> result = this.teamUpdateService.revokeAccess(input, input.teamId(), input.projectId());
        return toPayload(input, result);
    }

    /**
     * Maps a Failure to an ErrorPayload carrying its message and a Success to a SuccessPayload,
     * both keyed by the input id; any other result gives null. The wildcard lets it serve any
     * IResult type.
     */
    private IPayload toPayload(IInput input, IResult<?> result) {
        IPayload payload = null;
        if (result instanceof Failure<?> failure) {
            payload = new ErrorPayload(input.id(), failure.message());
        } else if (result instanceof Success<?>) {
            payload = new SuccessPayload(input.id());
        }
        return payload;
    }
}
