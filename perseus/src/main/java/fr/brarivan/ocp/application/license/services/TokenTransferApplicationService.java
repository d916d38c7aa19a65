/*
 * Plans and performs the move of token assignments from one license to another, both through plan,
 * which pairs each account assigned to a source token with a target token of the same role that is
 * valid now and still has a seat. planTokensTransfer only sorts that plan into two lists in a
 * read-only transaction. transferTokens rebuilds the plan in a write transaction, assigns each
 * realizable pair through the token update service and, if asked, revokes the source token
 * afterwards. Both methods sit behind the 'License'/'edit' permission expression.
 */
package fr.brarivan.ocp.application.license.services;

import fr.brarivan.ocp.application.account.dto.AccountDTO;
import fr.brarivan.ocp.application.account.services.api.IAccountMapper;
import fr.brarivan.ocp.application.license.dto.NoTransferDTO;
import fr.brarivan.ocp.application.license.dto.TokensTransferPlan;
import fr.brarivan.ocp.application.license.dto.TransferDTO;
import fr.brarivan.ocp.application.license.dto.TransferTokensInput;
import fr.brarivan.ocp.application.license.dto.TransferTokensSuccessPayload;
import fr.brarivan.ocp.application.license.services.api.ITokenTransferApplicationService;
import fr.brarivan.ocp.application.role.dto.RoleDTO;
import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Role;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IRoleSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.license.Token;
import fr.brarivan.ocp.domain.boundedcontexts.license.TokenAssignment;
import fr.brarivan.ocp.domain.boundedcontexts.license.services.api.ITokenSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.license.services.api.ITokenUpdateService;
import fr.brarivan.ocp.domain.services.api.IOCPMessageService;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.web.domain.services.Failure;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every account holding a token of the source license gets a token of the same role in the target
 * license, as long as the target has one left and the account holds none there yet.
 */
@Service
public class TokenTransferApplicationService implements ITokenTransferApplicationService {

    private final ITokenSearchService tokenSearchService;

    private final ITokenUpdateService tokenUpdateService;

    private final IRoleSearchService roleSearchService;

    private final IAccountSearchService accountSearchService;

    private final IAccountMapper accountMapper;

    private final IOCPMessageService messageService;

    public TokenTransferApplicationService(ITokenSearchService tokenSearchService, ITokenUpdateService tokenUpdateService, IRoleSearchService roleSearchService,
            IAccountSearchService accountSearchService, IAccountMapper accountMapper, IOCPMessageService messageService) {
        this.tokenSearchService = Objects.requireNonNull(tokenSearchService);
        this.tokenUpdateService = Objects.requireNonNull(tokenUpdateService);
        this.roleSearchService = Objects.requireNonNull(roleSearchService);
        this.accountSearchService = Objects.requireNonNull(accountSearchService);
        this.accountMapper = Objects.requireNonNull(accountMapper);
        this.messageService = Objects.requireNonNull(messageService);
    }

    /**
     * With a null id, the permission evaluator passes no identifier to the capability check, so
     * access depends on the 'License' type and 'edit' only, not on the two licenses given.
     */
    @Override
    @Transactional(readOnly = true)
    @PreAuthorize("hasPermission(null, 'License', 'edit')")
    public TokensTransferPlan planTokensTransfer(UUID sourceLicenseId, UUID targetLicenseId) {
        List<TransferDTO> canTransfer = new ArrayList<>();
        List<NoTransferDTO> cannotTransfer = new ArrayList<>();
        // Nothing is written here; each planned transfer goes to exactly one of the two lists.
        for (PlannedTransfer plannedTransfer : this.plan(sourceLicenseId, targetLicenseId)) {
            if (plannedTransfer.canBeRealized()) {
                canTransfer.add(new TransferDTO(plannedTransfer.role(), plannedTransfer.account()));
            } else {
                cannotTransfer.add(new NoTransferDTO(plannedTransfer.role(), plannedTransfer.account(), plannedTransfer.message()));
            }
        }
        return new TokensTransferPlan(canTransfer, cannotTransfer);
    }

    /**
     * A transfer refused by the token update service is reported among the ones not transferred,
     * with its message.
     */
    @Override
    @Transactional
    @PreAuthorize("hasPermission(null, 'License', 'edit')")
    public IPayload transferTokens(TransferTokensInput input) {
        List<TransferDTO> transferred = new ArrayList<>();
        List<NoTransferDTO> notTransferred = new ArrayList<>();
        // The plan is rebuilt inside this transaction instead of being taken from the caller, so
        // seats used since an earlier planTokensTransfer call are counted again.
        for (PlannedTransfer plannedTransfer : this.plan(input.sourceLicenseId(), input.targetLicenseId())) {
            if (!plannedTransfer.canBeRealized()) {
                notTransferred.add(new NoTransferDTO(plannedTransfer.role(), plannedTransfer.account(), plannedTransfer.message()));
                continue;
            }
            UUID accountId = plannedTransfer.account().id();
            // Assignment comes before revocation, so an account whose target assignment fails
            // keeps its source token.
            var result = this.tokenUpdateService.assignToken(input, plannedTransfer.targetToken().getId(), accountId);
            // Only a Failure counts as a refusal; any other result is taken as a completed
            // assignment.
            if (result instanceof Failure<Void> failure) {
                notTransferred.add(new NoTransferDTO(plannedTransfer.role(), plannedTransfer.account(), failure.message()));
            } else {
                // Without this flag the account ends up holding both the source and the target
                // token.
                if (input.removeReplacedTokens()) {
                    this.tokenUpdateService.revokeToken(input, plannedTransfer.sourceToken().getId(), accountId);
                }
                transferred.add(new TransferDTO(plannedTransfer.role(), plannedTransfer.account()));
            }
        }
        // A success payload is returned even when every transfer was refused; refusals are read
        // from the second list.
        return new TransferTokensSuccessPayload(input.id(), transferred, notTransferred);
    }

    private List<PlannedTransfer> plan(UUID sourceLicenseId, UUID targetLicenseId) {
        List<PlannedTransfer> plannedTransfers = new ArrayList<>();
        // Loaded once for the whole plan, so their assignments show the state before this plan,
        // which is why seats promised within it are tracked apart in plannedSeats.
        List<Token> targetTokens = this.tokenSearchService.findAllByLicenseId(targetLicenseId);
        // Seats of the target tokens already promised to an earlier account of this plan.
        Map<UUID, Integer> plannedSeats = new HashMap<>();
        Instant now = Instant.now();

        List<Token> sourceTokens = this.tokenSearchService.findAllByLicenseId(sourceLicenseId);
        for (Token sourceToken : sourceTokens) {
            // A source token with no role, or whose role the search service no longer finds, is
            // skipped with its accounts, which then appear in neither list of the result.
            Optional<Role> optionalRole = Optional.ofNullable(sourceToken.getRole()).flatMap(role -> this.roleSearchService.findById(role.getId()));
            if (optionalRole.isEmpty()) {
                continue;
            }
            Role role = optionalRole.get();
            RoleDTO roleDTO = new RoleDTO(role.getName());
            List<UUID> accountIds = sourceToken.getAssignments().stream()
                    .map(TokenAssignment::getAccount)
                    .map(account -> account.getId())
                    .toList();
            // Accounts are ranked case-insensitively by username, which decides who gets the last
            // seats: with one free seat and accounts bob, Alice and carol, Alice is planned and
            // the other two get the not-enough-tokens message.
            List<Account> accounts = this.accountSearchService.findAllById(accountIds).stream()
                    .sorted(Comparator.comparing(Account::getUsername, String.CASE_INSENSITIVE_ORDER))
                    .toList();
            for (Account account : accounts) {
                AccountDTO accountDTO = this.accountMapper.toDTO(account);
                // Target tokens match the source role by role id; target tokens without a role
                // never match.
                List<Token> roleTargetTokens = targetTokens.stream()
                        .filter(token -> token.getRole() != null && role.getId().equals(token.getRole().getId()))
                        .toList();
                // This check ignores validity dates, so holding an expired target token of the
                // role still blocks the transfer.
                boolean alreadyHolds = roleTargetTokens.stream()
                        .anyMatch(token -> token.getAssignments().stream().anyMatch(assignment -> account.getId().equals(assignment.getAccount().getId())));
                // An account already holding the role in the target is refused without using a
                // seat.
                if (alreadyHolds) {
                    plannedTransfers.add(new PlannedTransfer(false, roleDTO, accountDTO, sourceToken, null, this.messageService.alreadyHaveTokenInTargetForRole(role.getName())));
                    continue;
                }
                // A token qualifies when its start is at or before now, its end is after now, and
                // its assignments plus seats already promised stay below its total: with a total
                // of 3, 2 assignments and 1 promised seat, 3 < 3 fails and the next token of the
                // role is tried, in the order findAllByLicenseId returned.
                Optional<Token> optionalTargetToken = roleTargetTokens.stream()
                        .filter(token -> !now.isBefore(token.getStartDate()) && now.isBefore(token.getEndDate()))
                        .filter(token -> token.getAssignments().size() + plannedSeats.getOrDefault(token.getId(), 0) < token.getTotalTokenCount())
                        .findFirst();
                if (optionalTargetToken.isPresent()) {
                    Token targetToken = optionalTargetToken.get();
                    // Records the promised seat so later accounts of this plan see the token as
                    // one seat fuller.
                    plannedSeats.merge(targetToken.getId(), 1, Integer::sum);
                    plannedTransfers.add(new PlannedTransfer(true, roleDTO, accountDTO, sourceToken, targetToken, null));
                } else {
                    // This message is also given when tokens of the role exist but none is within
                    // its validity window.
                    plannedTransfers.add(new PlannedTransfer(false, roleDTO, accountDTO, sourceToken, null, this.messageService.notEnoughTokensForRole(role.getName())));
                }
            }
        }
        // Ordered by source token, then by username within each token.
        return plannedTransfers;
    }
}
