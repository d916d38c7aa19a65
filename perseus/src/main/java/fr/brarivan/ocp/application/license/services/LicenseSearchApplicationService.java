/*
 * Read side for licenses and their tokens, mapping domain objects to DTOs in read-only
 * transactions. Listing licenses returns a page together with a count of active licenses. Listing
 * token entries loads a license's tokens, all roles and the assigned accounts in three bulk calls,
 * then builds one entry per token whose role is found, sorted by title. The two listing endpoints
 * and the active-and-available query require the License list permission, while findById and
 * findAllTokenEntries carry no @PreAuthorize annotation.
 */
package fr.brarivan.ocp.application.license.services;

import fr.brarivan.ocp.application.account.dto.AccountDTO;
import fr.brarivan.ocp.application.account.services.api.IAccountMapper;
import fr.brarivan.ocp.application.license.dto.LicenseDTO;
import fr.brarivan.ocp.application.license.dto.LicenseTokenEntryDTO;
import fr.brarivan.ocp.application.license.services.api.ILicenseMapper;
import fr.brarivan.ocp.application.license.services.api.ILicenseSearchApplicationService;
import fr.brarivan.ocp.application.license.services.api.LicensePage;
import fr.brarivan.ocp.application.role.dto.RoleDTO;
import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Role;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IRoleSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.license.Token;
import fr.brarivan.ocp.domain.boundedcontexts.license.TokenAssignment;
import fr.brarivan.ocp.domain.boundedcontexts.license.services.api.ILicenseSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.license.services.api.ITokenSearchService;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LicenseSearchApplicationService implements ILicenseSearchApplicationService {

    private final IAccountSearchService accountSearchService;

    private final ILicenseSearchService licenseSearchService;

    private final ITokenSearchService tokenSearchService;

    private final IRoleSearchService roleSearchService;

    private final ILicenseMapper licenseMapper;

    private final IAccountMapper accountMapper;

    public LicenseSearchApplicationService(IAccountSearchService accountSearchService, ILicenseSearchService licenseSearchService,
            ITokenSearchService tokenSearchService, IRoleSearchService roleSearchService, ILicenseMapper licenseMapper,
            IAccountMapper accountMapper) {
        this.accountSearchService = Objects.requireNonNull(accountSearchService);
        this.licenseSearchService = Objects.requireNonNull(licenseSearchService);
        this.tokenSearchService = Objects.requireNonNull(tokenSearchService);
        this.roleSearchService = Objects.requireNonNull(roleSearchService);
        this.licenseMapper = Objects.requireNonNull(licenseMapper);
        this.accountMapper = Objects.requireNonNull(accountMapper);
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<LicenseDTO> findById(UUID licenseId) {
        // Returns an empty Optional when the domain service finds no license, and the mapped DTO
        // otherwise.
        return this.licenseSearchService.findById(licenseId).map(this.licenseMapper::toDTO);
    }

    @Override
    @Transactional(readOnly = true)
    @PreAuthorize("hasPermission(null, 'License', 'list')")
    public LicensePage findAll(PageRequest pageable) {
        Page<LicenseDTO> page = this.licenseSearchService.findAll(pageable).map(this.licenseMapper::toDTO);
        // Fetched by its own call, independent of the page request.
        long activeCount = this.licenseSearchService.countActive();
        return new LicensePage(page, activeCount);
    }

    @Override
    @Transactional(readOnly = true)
    public List<LicenseTokenEntryDTO> findAllTokenEntries(LicenseDTO license) {
        List<Token> tokens = this.tokenSearchService.findAllByLicenseId(license.id());
        // All roles are loaded once and reused for every token.
        List<Role> roles = this.roleSearchService.findAll();
        // Collects the id of every assigned account across all tokens and removes duplicates, so
        // accounts are fetched in one findAllById call; an account holding seats on two tokens is
        // requested once.
        List<UUID> accountIds = tokens.stream()
                .map(Token::getAssignments)
                .flatMap(Collection::stream)
                .map(TokenAssignment::getAccount)
                .map(AggregateReference::getId)
                .distinct()
                .toList();
        List<Account> accounts = this.accountSearchService.findAllById(accountIds);

        // A token whose role is not among the loaded roles yields an empty Optional, which flatMap
        // drops. The rest are ordered by title ignoring case, so "alpha" sorts before "Beta".
        return tokens.stream()
                .map(token -> toDTO(token, roles, accounts))
                .flatMap(Optional::stream)
                .sorted(Comparator.comparing(LicenseTokenEntryDTO::title, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * Builds the entry for one token from the preloaded roles and accounts, with no further
     * lookups; returns empty when the token's role id matches no loaded role.
     */
    private Optional<LicenseTokenEntryDTO> toDTO(Token token, List<Role> roles, List<Account> accounts) {
        // Keeps the accounts whose id appears in one of this token's assignments, ordered by
        // username ignoring case; an assignment whose account the search did not return is left
        // out of this list.
        List<AccountDTO> assignedTo = accounts.stream()
                .filter(account -> token.getAssignments().stream().anyMatch(tokenAssignment -> tokenAssignment.getAccount().getId().equals(account.getId())))
                .map(this.accountMapper::toDTO)
                .sorted(Comparator.comparing(AccountDTO::username, String.CASE_INSENSITIVE_ORDER))
                .toList();

        Optional<Role> optionalRole = roles.stream()
                .filter(role -> token.getRole().getId().equals(role.getId()))
                .findFirst();
        LicenseTokenEntryDTO result = null;
        if (optionalRole.isPresent()) {
            // The available count is the total minus the number of assignments, and every
            // assignment counts even if its account was not found: 10 total with 3 assignments
            // gives 7.
            result = new LicenseTokenEntryDTO(
                    token.getId(),
                    token.getTitle(),
                    token.getDescription(),
                    new RoleDTO(optionalRole.get().getName()),
                    token.getTotalTokenCount(),
                    token.getTotalTokenCount() - token.getAssignments().size(),
                    assignedTo,
                    token.getStartDate(),
                    token.getEndDate(),
                    token.getCreatedOn(),
                    token.getLastModifiedOn()
            );
        }

        return Optional.ofNullable(result);
    }

    /**
     * Maps each license returned by the domain service's active-and-available query to a DTO,
     * keeping its order.
     */
    @Override
    @Transactional(readOnly = true)
    @PreAuthorize("hasPermission(null, 'License', 'list')")
    public List<LicenseDTO> findAllActiveAndAvailableLicenses() {
        return this.licenseSearchService.findAllActiveAndAvailable().stream()
                .map(this.licenseMapper::toDTO)
                .toList();
    }

}
