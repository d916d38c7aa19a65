package fr.brarivan.ocp.application.license.services;

import fr.brarivan.ocp.application.license.dto.LicenseDTO;
import fr.brarivan.ocp.application.license.services.api.ILicenseMapper;
import fr.brarivan.ocp.domain.boundedcontexts.license.License;

import org.springframework.stereotype.Service;

/**
 * Mapper used to convert domain objects of the 'licence' bounded context into their corresponding
 * DTOs.
 *
 * @see ILicenseMapper
 * @see LicenseDTO
 * @see License
 */
@Service
public class LicenseMapper implements ILicenseMapper {

  /**
   * Copies fields one to one; a null license causes a NullPointerException.
   */
  @Override
  public LicenseDTO toDTO(License license) {
    // @formatter:off
    return new LicenseDTO(license.getId(),
            license.getTitle(),
            license.getDescription(),
            license.getCreatedOn(),
            license.getLastModifiedOn());
    // @formatter:on
  }
}
