/*
 * Read-only lookups of organizations for the API, each guarded by a permission check and mapped to
 * DTOs through the organization mapper. One method finds an organization by name. The other pages
 * through the organizations a user owns: it resolves the username to an account, then rewraps the
 * domain window as a window of DTOs.
 */
package fr.brarivan.ocp.application.organization.services;

import fr.brarivan.ocp.application.organization.dto.OrganizationDTO;
import fr.brarivan.ocp.application.organization.services.api.IOrganizationMapper;
import fr.brarivan.ocp.application.organization.services.api.IOrganizationSearchApplicationService;
import fr.brarivan.ocp.domain.boundedcontexts.account.Account;
import fr.brarivan.ocp.domain.boundedcontexts.account.services.api.IAccountSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IOrganizationSearchService;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.sirius.web.domain.pagination.Window;
import org.springframework.data.domain.KeysetScrollPosition;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OrganizationSearchApplicationService implements IOrganizationSearchApplicationService {

    private final IAccountSearchService accountSearchService;
    private final IOrganizationSearchService organizationSearchService;
    private final IOrganizationMapper organizationMapper;

    public OrganizationSearchApplicationService(IAccountSearchService accountSearchService, IOrganizationSearchService organizationSearchService, IOrganizationMapper organizationMapper) {
        this.accountSearchService = Objects.requireNonNull(accountSearchService);
        this.organizationSearchService = Objects.requireNonNull(organizationSearchService);
        this.organizationMapper = Objects.requireNonNull(organizationMapper);
    }

    @Override
    @Transactional(readOnly = true)
    @PreAuthorize("hasPermission(#name, 'Organization', 'view')")
    public Optional<OrganizationDTO> findByName(String name) {
        // An unknown name gives an empty Optional, which the viewer data fetcher turns into a null
        // field.
        return this.organizationSearchService.findByName(name).map(organizationMapper::toDTO);
    }

    @Override
    @Transactional(readOnly = true)
    @PreAuthorize("hasPermission(#username, 'User', 'list_owned_organizations')")
    public Window<OrganizationDTO> findOwnedOrganizations(String username, KeysetScrollPosition position, int limit, Map<String, Object> filter) {
        Optional<Account> optionalAccount = this.accountSearchService.findByUsername(username);

        if(optionalAccount.isPresent()) {
            Account account = optionalAccount.get();
            // Keyset paging: position marks where to continue from, and limit caps the page size.
            var window =  this.organizationSearchService.findAllByOwnerId(account.getId(), position, limit);
            List<OrganizationDTO> organizations = window.map(this.organizationMapper::toDTO).toList();
            // The position function returns the requested position for every index, so every item
            // reports the cursor its page was fetched from; hasNext and hasPrevious are copied
            // from the domain window.
            return new Window<OrganizationDTO>(organizations, i -> position, window.hasNext(), window.hasPrevious());
        }
        // An unknown username yields an empty window with no next or previous page rather than an
        // error.
        return new Window<OrganizationDTO>(List.of(), i -> position, false, false);
    }
}
