package fr.brarivan.ocp.application.license.services.api;

import fr.brarivan.ocp.application.license.dto.LicenseDTO;

import org.springframework.data.domain.Page;

/**
 * A page of licenses with the number of licenses that are active.
 */
public record LicensePage(Page<LicenseDTO> page, long activeCount) {
}
