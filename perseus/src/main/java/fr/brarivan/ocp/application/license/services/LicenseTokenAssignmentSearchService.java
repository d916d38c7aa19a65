/*
 * Lists the tokens assigned to an account, each with its license's id and title, its role name and
 * its end date. For each token found by account id, the license and the role are looked up by id
 * within one read-only transaction. A token is included only when both lookups succeed.
 */
package fr.brarivan.ocp.application.license.services;

import fr.brarivan.ocp.application.account.dto.LicenseTokenAssignmentDTO;
import fr.brarivan.ocp.application.license.services.api.ILicenseTokenAssignmentSearchService;
import fr.brarivan.ocp.application.role.dto.RoleDTO;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.Role;
import fr.brarivan.ocp.domain.boundedcontexts.authorization.services.api.IRoleSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.license.License;
import fr.brarivan.ocp.domain.boundedcontexts.license.Token;
import fr.brarivan.ocp.domain.boundedcontexts.license.services.api.ILicenseSearchService;
import fr.brarivan.ocp.domain.boundedcontexts.license.services.api.ITokenSearchService;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LicenseTokenAssignmentSearchService implements ILicenseTokenAssignmentSearchService {

    private final ITokenSearchService tokenSearchService;

    private final IRoleSearchService roleSearchService;

    private final ILicenseSearchService licenseSearchService;

    public LicenseTokenAssignmentSearchService(ITokenSearchService tokenSearchService, IRoleSearchService roleSearchService, ILicenseSearchService licenseSearchService) {
        this.tokenSearchService = Objects.requireNonNull(tokenSearchService);
        this.roleSearchService = Objects.requireNonNull(roleSearchService);
        this.licenseSearchService = Objects.requireNonNull(licenseSearchService);
    }

    @Override
    @Transactional(readOnly = true)
    public List<LicenseTokenAssignmentDTO> findAllTokenAssignmentsByAccountId(UUID accountId) {
        // A missing license or role turns into an empty Optional, which the filter removes, so the
        // list can be shorter than the number of tokens held.
        return this.tokenSearchService.findAllByAccountId(accountId).stream()
                .map(this::toLicenseTokenAssignmentDTO)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .toList();

    }

    /**
     * Makes two lookups per token, so an account with 4 tokens triggers 8 calls; returns empty
     * unless both the license and the role exist.
     */
    private Optional<LicenseTokenAssignmentDTO> toLicenseTokenAssignmentDTO(Token token) {
        Optional<License> optionalLicense = this.licenseSearchService.findById(token.getLicense().getId());
        Optional<Role> optionalRole = this.roleSearchService.findById(token.getRole().getId());
        if (optionalLicense.isPresent() && optionalRole.isPresent()) {
            // The DTO takes the license id from the loaded license and the role name wrapped in a
            // RoleDTO.
            return Optional.of(new LicenseTokenAssignmentDTO(token.getId(), optionalLicense.get().getId(), optionalLicense.get().getTitle(),
                    new RoleDTO(optionalRole.get().getName()), token.getEndDate()));
        } else {
            return Optional.empty();
        }
    }
}
