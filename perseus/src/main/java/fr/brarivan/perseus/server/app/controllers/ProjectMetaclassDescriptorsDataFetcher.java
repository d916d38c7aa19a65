/*
 * Resolves Project.metaclassDescriptors to the metaclasses in use, either across the whole source
 * project or, when a modelId argument is given, in that one model only. Both paths produce a
 * stream that is sorted by name and mapped to descriptors. Each descriptor holds the id as a
 * string, the name, and the icon URI from the URI provider. They are collected in an
 * insertion-ordered set so the sort order survives.
 */
package fr.brarivan.perseus.server.app.controllers;

import fr.brarivan.perseus.server.common.services.api.IUriProvider;
import fr.brarivan.perseus.server.meta.MetaclassDescriptorDTO;
import fr.brarivan.perseus.server.meta.entities.IMClassifier;
import fr.brarivan.perseus.server.meta.entities.IMetaclass;
import fr.brarivan.perseus.server.services.api.IModelMetaclassSearchService;

import graphql.schema.DataFetchingEnvironment;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.project.dto.ProjectDTO;

/**
 * Data fetcher for GraphQL query field {@code metaclassDescriptors} on type {@code Project}.
 */
@QueryDataFetcher(type = "Project", field = "metaclassDescriptors")
public class ProjectMetaclassDescriptorsDataFetcher implements IDataFetcherWithFieldCoordinates<Set<MetaclassDescriptorDTO>> {
	
	private static final String MODEL_ID_ARGUMENT = "modelId";
	
	private final IModelMetaclassSearchService modelMetaclassSearchService;
	private final IUriProvider uriProvider;

	public ProjectMetaclassDescriptorsDataFetcher(IModelMetaclassSearchService modelMetaclassSearchService, IUriProvider uriProvider) {
		this.modelMetaclassSearchService = Objects.requireNonNull(modelMetaclassSearchService);
		this.uriProvider = Objects.requireNonNull(uriProvider);
	}
	
	@Override
	public Set<MetaclassDescriptorDTO> get(DataFetchingEnvironment environment) throws Exception {
		ProjectDTO project = environment.getSource();
        String projectId = project.id();

		Stream<IMetaclass> resultStream = null;
		
		// The argument is optional: null selects the project-wide search, and otherwise the value
		// is narrowed to long. The model lookup is keyed by the model id alone.
		Number modelId = environment.getArgument(MODEL_ID_ARGUMENT);
		
		if (modelId == null) {
			// If no modelId was given, return all the metaclasses found in the project
			Set<IMetaclass> allMetaclasses = modelMetaclassSearchService.getAllMetaclassesUsedInProject(projectId);
			resultStream = allMetaclasses.stream();
		} else {
			// If a modelId was given, return all the metaclasses used in the model
			resultStream = modelMetaclassSearchService.getAllMetaclassesUsedInModel(modelId.longValue()).stream();
		}
		
		// The LinkedHashSet keeps the sorted order in the response, so metaclasses named Block,
		// Actor and Port come out as Actor, Block, Port.
		return resultStream
			.sorted(Comparator.comparing(IMClassifier::getName)) // Sort by metaclass name
			.map(metaclass -> new MetaclassDescriptorDTO(
					String.valueOf(metaclass.getId()),
					metaclass.getName(),
					uriProvider.getURI(metaclass, IUriProvider.UriKind.ICON).toString()))
			.collect(Collectors.toCollection(LinkedHashSet::new));
	}
}
