/*
 * Resolves the tokensTransferPlan field of the Viewer type. Both license id arguments are parsed
 * as UUIDs, and only when both succeed does the token transfer service compute a plan of which
 * role and account pairs can and cannot be transferred. Otherwise an empty plan is returned, so a
 * bad id never reaches the service.
 */
package fr.brarivan.ocp.application.license.controllers;

import fr.brarivan.ocp.application.license.dto.TokensTransferPlan;
import fr.brarivan.ocp.application.license.services.api.ITokenTransferApplicationService;

import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.UUIDParser;

@QueryDataFetcher(type = "Viewer", field = "tokensTransferPlan")
public class ViewerTokensTransferPlanDataFetcher implements IDataFetcherWithFieldCoordinates<TokensTransferPlan> {

	private static final String SOURCE_LICENSE_ID_ARGUMENT = "sourceLicenseId";

	private static final String TARGET_LICENSE_ID_ARGUMENT = "targetLicenseId";

	private final ITokenTransferApplicationService tokenTransferApplicationService;

	public ViewerTokensTransferPlanDataFetcher(ITokenTransferApplicationService tokenTransferApplicationService) {
		this.tokenTransferApplicationService = Objects.requireNonNull(tokenTransferApplicationService);
	}

	@Override
	public TokensTransferPlan get(DataFetchingEnvironment environment) throws Exception {
		String sourceLicenseId = environment.getArgument(SOURCE_LICENSE_ID_ARGUMENT);
		String targetLicenseId = environment.getArgument(TARGET_LICENSE_ID_ARGUMENT);

		UUIDParser uuidParser = new UUIDParser();
		Optional<UUID> optionalSourceLicenseId = uuidParser.parse(sourceLicenseId);
		Optional<UUID> optionalTargetLicenseId = uuidParser.parse(targetLicenseId);

		// The default plan holds two empty lists, so clients receive a plan object even when
		// parsing fails.
		TokensTransferPlan result = new TokensTransferPlan(List.of(), List.of());

		// For example, a valid source id with a malformed target id leaves one optional empty, and
		// the service call is skipped.
		if (optionalSourceLicenseId.isPresent() && optionalTargetLicenseId.isPresent()) {
			result = this.tokenTransferApplicationService.planTokensTransfer(optionalSourceLicenseId.get(),
					optionalTargetLicenseId.get());
		}

		return result;
	}

}
