/*
 * Answers the metamodelsByPattern field of the Viewer GraphQL type. The pattern argument is passed
 * through the injected sanitizer, and the classifier repository is asked for non-abstract
 * metaclasses whose metamodel matches it. Those metaclasses are then grouped by metamodel uid, and
 * each metamodel is loaded once to fill its hash, name, prefix and URI. Each metaclass carries its
 * uid as a string and an icon URL from the URI provider.
 */
package fr.brarivan.perseus.server.meta.app.controllers;

import fr.brarivan.perseus.server.common.LikePatternSanitizer;
import fr.brarivan.perseus.server.common.services.api.IUriProvider;
import fr.brarivan.perseus.server.meta.app.GQLMetaclass;
import fr.brarivan.perseus.server.meta.app.GQLMetamodel;
import fr.brarivan.perseus.server.meta.app.GQLMetamodelByPattern;
import fr.brarivan.perseus.server.meta.entities.IMetaclass;
import fr.brarivan.perseus.server.meta.entities.IMetamodel;
import fr.brarivan.perseus.server.meta.repositories.IMClassifierRepository;
import fr.brarivan.perseus.server.meta.repositories.IMetamodelRepository;

import graphql.schema.DataFetchingEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

@QueryDataFetcher(type = "Viewer", field = "metamodelsByPattern")
public class MetamodelsByPatternDataFetcher implements IDataFetcherWithFieldCoordinates<GQLMetamodelByPattern> {
	public static final String ARG_PATTERN = "pattern";

	private final IMetamodelRepository metamodelRepository;
	private final IMClassifierRepository classifierRepository;
	private final IUriProvider uriProvider;
	private final LikePatternSanitizer likePatternSanitizer;

	public MetamodelsByPatternDataFetcher(IMetamodelRepository metamodelRepository,
			IMClassifierRepository metaclassRepository, IUriProvider uriProvider,
			LikePatternSanitizer likePatternSanitizer) {
		this.metamodelRepository = Objects.requireNonNull(metamodelRepository);
		this.classifierRepository = Objects.requireNonNull(metaclassRepository);
		this.uriProvider = Objects.requireNonNull(uriProvider);
		this.likePatternSanitizer = Objects.requireNonNull(likePatternSanitizer);
	}

	@Override
	public GQLMetamodelByPattern get(DataFetchingEnvironment environment) throws Exception {
		String pattern = environment.getArgument(ARG_PATTERN);
		String sanitizedPattern = likePatternSanitizer.sanitize(pattern);

		GQLMetamodelByPattern mmByPattern = new GQLMetamodelByPattern();
		// The response echoes the sanitized pattern, not the raw argument, so clients see what was
		// actually matched.
		mmByPattern.setPattern(sanitizedPattern);

		// The pattern gets a percent sign on each side, so a sanitized "uml" becomes "%uml%". The
		// sanitizer's escape value is passed to the repository along with it.
		List<IMetaclass> metaclasses = this.classifierRepository
				.findNonAbstractMetaclassesByMetamodelPattern(String.format("%%%s%%", sanitizedPattern), likePatternSanitizer.getEscape());

		// The map is keyed by metamodel uid, and its insertion order keeps metamodels in the order
		// their first metaclass arrives. Metamodels only enter through returned metaclasses, so a
		// matching metamodel with none is absent, and an empty query result yields an empty list.
		Map<Long, GQLMetamodel> indexedMetamodels = new LinkedHashMap<>();
		metaclasses.stream().forEach(metaclass -> {
			// computeIfAbsent loads and maps a metamodel only for the first metaclass seen with
			// its uid. Later metaclasses reuse that entry and append to its mutable metaclass
			// list.
			GQLMetamodel gqlMetamodel = indexedMetamodels.computeIfAbsent(metaclass.getMetamodelUid(), uid -> {
				IMetamodel metamodel = metamodelRepository.findById(uid).get();
				GQLMetamodel mm = new GQLMetamodel();
				mm.setHash(metamodel.getHash());
				mm.setName(metamodel.getName());
				mm.setNsPrefix(metamodel.getNsPrefix());
				mm.setUri(metamodel.getNsUri());
				List<GQLMetaclass> list = new ArrayList<>();
				mm.setMetaclasses(list);
				return mm;
			});

			GQLMetaclass gqlMetaclass = new GQLMetaclass();
			gqlMetaclass.setUid(Long.toString(metaclass.getUid()));
			gqlMetaclass.setName(metaclass.getName());

			gqlMetaclass.setIconURL(uriProvider.getURI(metaclass, IUriProvider.UriKind.ICON).toString());

			gqlMetamodel.getMetaclasses().add(gqlMetaclass);
		});

		mmByPattern.setMetamodels(new ArrayList<>(indexedMetamodels.values()));

		return mmByPattern;
	}

}
