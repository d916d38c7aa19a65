/*
 * Read-only account queries, each guarded by a permission check and run in a read-only
 * transaction. Lookups by username return either the full account view or the slim user view.
 * Listing returns a keyset page of accounts together with total and active counts. Every method
 * delegates the query to the domain search service and converts entities through the injected
 * mapper.
 */
package fr.brarivan.ocp.application.account.services;

import fr.brarivan.ocp.application.account.dto.AccountDTO;
import fr.brarivan.ocp.application.account.dto.UserDTO;
import fr.brarivan.ocp.application.account.services.api.AccountWindow;
import fr.brarivan.ocp.application.account.services.api.IAccountMapper;
import fr.brarivan.ocp.application.account.services.api.IAccountSearchApplicationService;
import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.sirius.web.domain.pagination.Window;
import org.springframework.data.domain.KeysetScrollPosition;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AccountSearchApplicationService implements IAccountSearchApplicationService {

    private final IAccountSearchService accountSearchService;
    private final IAccountMapper accountMapper;

    public AccountSearchApplicationService(IAccountSearchService accountSearchService, IAccountMapper accountMapper) {
        this.accountSearchService = Objects.requireNonNull(accountSearchService);
        this.accountMapper = Objects.requireNonNull(accountMapper);
    }

    @Override
    @Transactional(readOnly = true)
    @PreAuthorize("hasPermission(#username, 'Account', 'view')")
    public Optional<AccountDTO> findByUsername(String username) {
        // The permission check runs on the requested username before the lookup. An unknown
        // username gives an empty Optional rather than an exception.
        return this.accountSearchService.findByUsername(username)
                .map(this.accountMapper::toDTO);
    }

    @Override
    @Transactional(readOnly = true)
    @PreAuthorize("hasPermission(#username, 'User', 'view')")
    public Optional<UserDTO> findUserByUsername(String username) {
        // Same lookup as findByUsername, but checked against the User permission and mapped to the
        // slim view, so no role lookup happens.
        return this.accountSearchService.findByUsername(username)
                .map(this.accountMapper::toUserDTO);
    }

    @Override
    @Transactional(readOnly = true)
    @PreAuthorize("hasPermission(null, 'Account', 'list')")
    public AccountWindow findAll(KeysetScrollPosition position, int limit, Map<String, Object> filter) {
        // Fetches at most limit accounts after the given keyset position, passing the filter on
        // unchanged.
        Window<Account> window = this.accountSearchService.findAll(position, limit, filter);
        // Both counts cover all accounts, whatever the filter or page. With 50 accounts of which
        // 40 are enabled, every page reports 50 and 40, even when the filter matches fewer.
        long totalCount = this.accountSearchService.count();
        long activeCount = this.accountSearchService.countByEnablement(true);
        // The window is rebuilt from the mapped accounts and keeps the original hasPrevious flag,
        // so paging state carries over to the DTO window.
        return new AccountWindow(
                new Window<>(
                        window.map(this.accountMapper::toDTO),
                        window.hasPrevious()
                ),
                totalCount,
                activeCount
        );
    }
}
