/*
 * Resolves the allActiveAndAvailableLicenses field of the Viewer type by delegating straight to
 * the license search service and returning its list as is; no arguments are read from the request.
 */
package fr.brarivan.ocp.application.license.controllers;

import fr.brarivan.ocp.application.license.dto.LicenseDTO;
import fr.brarivan.ocp.application.license.services.api.ILicenseSearchApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

@QueryDataFetcher(type = "Viewer", field = "allActiveAndAvailableLicenses")
public class ViewerAllActiveAndAvailableLicenses implements IDataFetcherWithFieldCoordinates<List<LicenseDTO>> {

	private final ILicenseSearchApplicationService licenseApplicationService;

	public ViewerAllActiveAndAvailableLicenses(ILicenseSearchApplicationService licenseApplicationService) {
		this.licenseApplicationService = Objects.requireNonNull(licenseApplicationService);
	}

	@Override
	public List<LicenseDTO> get(DataFetchingEnvironment environment) throws Exception {
		// The environment is ignored, so every caller gets the same result from the service
		// whatever field arguments are sent.
		return this.licenseApplicationService.findAllActiveAndAvailableLicenses();
	}

}
