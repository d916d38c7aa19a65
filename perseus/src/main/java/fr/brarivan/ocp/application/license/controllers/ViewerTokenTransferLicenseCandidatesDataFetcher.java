/*
 * Resolves the tokenTransferLicenseCandidates field of the Viewer type. It reads the
 * sourceLicenseId argument, parses it as a UUID and asks the candidate service for the licenses
 * matching that source.
 */
package fr.brarivan.ocp.application.license.controllers;

import fr.brarivan.ocp.application.license.dto.LicenseDTO;
import fr.brarivan.ocp.application.license.services.TokenTransferLicenseCandidateApplicationService;
import fr.brarivan.ocp.application.license.services.api.ITokenTransferLicenseCandidateApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.UUIDParser;

@QueryDataFetcher(type = "Viewer", field = "tokenTransferLicenseCandidates")
public class ViewerTokenTransferLicenseCandidatesDataFetcher
		implements IDataFetcherWithFieldCoordinates<List<LicenseDTO>> {

	private static final String SOURCE_LICENSE_ID_ARGUMENT = "sourceLicenseId";

	private final ITokenTransferLicenseCandidateApplicationService tokenTransferLicenseCandidateApplicationService;

	/**
	 * The parameter is typed as the concrete service class rather than its interface, so injection
	 * depends on that class being available; the field itself is used only through the interface.
	 */
	public ViewerTokenTransferLicenseCandidatesDataFetcher(
			TokenTransferLicenseCandidateApplicationService tokenTransferLicenseCandidateApplicationService) {
		this.tokenTransferLicenseCandidateApplicationService = Objects
				.requireNonNull(tokenTransferLicenseCandidateApplicationService);
	}

	@Override
	public List<LicenseDTO> get(DataFetchingEnvironment environment) throws Exception {
		String sourceLicenseId = environment.getArgument(SOURCE_LICENSE_ID_ARGUMENT);

		// If the argument does not parse to a UUID, the optional is empty and an empty list is
		// returned without calling the service.
		return new UUIDParser().parse(sourceLicenseId)
				.map(this.tokenTransferLicenseCandidateApplicationService::getLicenseCandidates).orElse(List.of());
	}
}
