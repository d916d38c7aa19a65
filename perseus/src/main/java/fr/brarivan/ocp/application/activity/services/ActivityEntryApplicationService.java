/*
 * Pages through the activity entries of one account and builds a typed DTO for each. Entries that
 * cannot be resolved are dropped, and the returned window's keyset positions stay aligned with the
 * rows that were kept. findAccountActivityEntries fetches a raw window, and toDTO resolves the
 * entry's account and then the detail row for its kind. Both toDTO and toUserDTO use findAccount
 * to turn account references into accounts. Access is checked against the view_activity permission
 * on the account id, and everything runs in one read-only transaction.
 */
package fr.brarivan.ocp.application.activity.services;

import fr.brarivan.ocp.application.account.dto.AccountDTO;
import fr.brarivan.ocp.application.account.dto.UserDTO;
import fr.brarivan.ocp.application.account.services.api.IAccountMapper;
import fr.brarivan.ocp.application.activity.dto.AccountCreationActivityEntryDTO;
import fr.brarivan.ocp.application.activity.dto.AccountEnablementActivityEntryDTO;
import fr.brarivan.ocp.application.activity.dto.AccountPasswordResetActivityEntryDTO;
import fr.brarivan.ocp.application.activity.dto.IActivityEntryDTO;
import fr.brarivan.ocp.application.activity.services.api.IActivityEntryApplicationService;
import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.activity.AccountActivityEntry;
import fr.brarivan.ocp.domain.boundedcontexts.activity.services.api.IAccountActivityEntrySearchService;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.IntStream;

import org.eclipse.sirius.web.domain.pagination.Window;
import org.springframework.data.domain.KeysetScrollPosition;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads the activity feed of an account and turns each generic entry into the DTO of its kind.
 */
@Service
public class ActivityEntryApplicationService implements IActivityEntryApplicationService {

    /**
     * Supplies both the raw entry window and the detail row for each kind.
     */
    private final IAccountActivityEntrySearchService accountActivityEntrySearchService;

    /**
     * Resolves the account an entry belongs to as well as the account that made a change.
     */
    private final IAccountSearchService accountSearchService;

    private final IAccountMapper accountMapper;

    /**
     * requireNonNull makes a missing dependency fail when the service is built, not later at its
     * first call.
     */
    public ActivityEntryApplicationService(IAccountActivityEntrySearchService accountActivityEntrySearchService, IAccountSearchService accountSearchService, IAccountMapper accountMapper) {
        this.accountActivityEntrySearchService = Objects.requireNonNull(accountActivityEntrySearchService);
        this.accountSearchService = Objects.requireNonNull(accountSearchService);
        this.accountMapper = Objects.requireNonNull(accountMapper);
    }

    /**
     * An entry whose account or detail row cannot be found is left out of the window.
     */
    @Override
    @Transactional(readOnly = true)
    @PreAuthorize("hasPermission(#account.id, 'Account', 'view_activity')")
    public Window<IActivityEntryDTO> findAccountActivityEntries(AggregateReference<Account, UUID> account, KeysetScrollPosition position, int limit) {
        // The window holds the rows for this page; after filtering, the result may hold fewer.
        var window = this.accountActivityEntrySearchService.findAllByAccountId(account, position, limit);
        var dtos = window.getContent().stream()
                .map(this::toDTO)
                .toList();
        // keptIndices maps each position in the result to its position in the raw window. For
        // example, if raw entries 0, 1 and 2 are read and 1 cannot be resolved, keptIndices is [0,
        // 2].
        var keptIndices = IntStream.range(0, dtos.size())
                .filter(index -> dtos.get(index).isPresent())
                .boxed()
                .toList();
        var entries = keptIndices.stream()
                .map(index -> dtos.get(index).get())
                .toList();
        // Continuing the example, result entry 1 takes window.positionAt(2), so scrolling resumes
        // after the right raw row. hasNext and hasPrevious come from the raw window, so a page can
        // be empty yet still report more.
        return new Window<>(entries, index -> window.positionAt(keptIndices.get(index)), window.hasNext(), window.hasPrevious());
    }

    private Optional<IActivityEntryDTO> toDTO(AccountActivityEntry entry) {
        // An entry whose own account is missing is dropped before its detail row is looked up.
        Optional<AccountDTO> optionalAccount = this.findAccount(entry.getAccount()).map(this.accountMapper::toDTO);
        if (optionalAccount.isEmpty()) {
            return Optional.empty();
        }
        AccountDTO account = optionalAccount.get();
        // Each branch looks up the detail row by the entry id; an absent row gives empty, and the
        // entry is dropped.
        return switch (entry.getKind()) {
            case ACCOUNT_CREATION -> this.accountActivityEntrySearchService.findAccountCreationActivityEntryByActivityId(entry.getId())
                    .map(detail -> new AccountCreationActivityEntryDTO(entry.getId(), account, detail.getCreatedOn()));
            // Enablement and password reset also need the account that made the change; if that
            // account is missing, the entry is dropped too.
            case ACCOUNT_ENABLEMENT -> this.accountActivityEntrySearchService.findAccountEnablementActivityEntryByActivityId(entry.getId())
                    .flatMap(detail -> this.toUserDTO(detail.getModifiedBy())
                            .map(modifiedBy -> new AccountEnablementActivityEntryDTO(entry.getId(), account, detail.isEnabled(), modifiedBy, detail.getModifiedOn())));
            case ACCOUNT_PASSWORD_RESET -> this.accountActivityEntrySearchService.findAccountPasswordResetActivityEntryByActivityId(entry.getId())
                    .flatMap(detail -> this.toUserDTO(detail.getModifiedBy())
                            .map(modifiedBy -> new AccountPasswordResetActivityEntryDTO(entry.getId(), account, modifiedBy, detail.getModifiedOn())));
        };
    }

    private Optional<UserDTO> toUserDTO(AggregateReference<Account, UUID> account) {
        // Uses the same lookup as the entry's own account but maps the result to a user DTO.
        return this.findAccount(account).map(this.accountMapper::toUserDTO);
    }

    private Optional<Account> findAccount(AggregateReference<Account, UUID> account) {
        // A null reference gives empty instead of throwing. Each call searches for one id and
        // takes the first match, so every entry costs its own lookups.
        return Optional.ofNullable(account)
                .map(AggregateReference::getId)
                .flatMap(id -> this.accountSearchService.findAllById(java.util.List.of(id)).stream().findFirst());
    }
}
