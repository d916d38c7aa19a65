/*
 * Turns an account's privileges into transport records: the search service returns the domain
 * privileges for the account id, and each is copied field by field into a PrivilegeDTO, keeping
 * the search service's order.
 */
package fr.brarivan.ocp.application.license.services;

import fr.brarivan.ocp.application.license.dto.PrivilegeDTO;
import fr.brarivan.ocp.application.license.services.api.IPrivilegeApplicationService;
import fr.brarivan.ocp.domain.boundedcontexts.license.Privilege;
import fr.brarivan.ocp.domain.boundedcontexts.license.services.api.IPrivilegeSearchService;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Default application service bean used to manipulate {@link Privilege Privileges}.
 *
 * @see IPrivilegeApplicationService
 * @see PrivilegeDTO
 * @see IPrivilegeSearchService
 * @see Privilege
 */
@Service
public class PrivilegeApplicationService implements IPrivilegeApplicationService {

  private final IPrivilegeSearchService privilegeSearchService;

  public PrivilegeApplicationService(IPrivilegeSearchService privilegeSearchService) {
    // Fails at construction with a NullPointerException if no search service is given.
    this.privilegeSearchService = Objects.requireNonNull(privilegeSearchService);
  }

  /**
   * Runs in a read-only transaction; an account with no privileges yields an empty list, and the
   * list from toList cannot be modified.
   */
  @Override
  @Transactional(readOnly = true)
  public List<PrivilegeDTO> findAllByAccountId(UUID accountId) {
    // @formatter:off
    return this.privilegeSearchService.findAllByAccountId(accountId)
            .stream()
            .map(privilege -> new PrivilegeDTO(privilege.getId(), privilege.getName(), privilege.getDescription()))
            .toList();
    // @formatter:on
  }
}
