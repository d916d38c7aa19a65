/*
 * Resolves the polarionAttachmentConfiguration field of OslcAssociationOptions by handing the
 * parent options object to the configuration search service.
 */
package fr.brarivan.perseus.server.polarion.app.controllers;

import fr.brarivan.perseus.server.dto.oslc.OslcAssociationOptions;
import fr.brarivan.perseus.server.polarion.domain.api.IPolarionAttachmentConfigurationSearchService;
import fr.brarivan.perseus.server.polarion.domain.api.PolarionAttachmentConfiguration;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

/**
 * Data fetcher used to resolve the polarionAttachmentConfiguration field.
 * 
 */
@QueryDataFetcher(type = "OslcAssociationOptions", field = "polarionAttachmentConfiguration")
public class PolarionAttachmentConfigurationDataFetcher implements IDataFetcherWithFieldCoordinates<PolarionAttachmentConfiguration> {

	private final IPolarionAttachmentConfigurationSearchService polarionAttachmentConfigurationService;

	public PolarionAttachmentConfigurationDataFetcher(
			IPolarionAttachmentConfigurationSearchService polarionAttachmentConfigurationService) {
		this.polarionAttachmentConfigurationService = Objects.requireNonNull(polarionAttachmentConfigurationService);
	}

	@Override
	public PolarionAttachmentConfiguration get(DataFetchingEnvironment environment) {
		// The source is the OslcAssociationOptions object whose field is being resolved, and it is
		// passed whole to the service.
		OslcAssociationOptions options = environment.getSource();
		// An empty result becomes null, so options without a stored configuration show no
		// configuration rather than an error.
		return this.polarionAttachmentConfigurationService.getConfiguration(options).orElse(null);
	}
}
