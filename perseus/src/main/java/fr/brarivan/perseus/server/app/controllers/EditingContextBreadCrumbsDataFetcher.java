/*
 * Resolves the breadCrumbs field of an EditingContext. The parent value is taken as the editing
 * context id, the context is looked up, and by its concrete type the request goes to the project
 * or commit delegate together with the modelId and objectId arguments. Only these two context
 * types are handled: any other type, or an id that matches no context, yields an empty list rather
 * than an error. The arguments are read inside the lambda, so they are fetched only once a context
 * has been found.
 */
package fr.brarivan.perseus.server.app.controllers;

import fr.brarivan.perseus.server.app.controllers.editingContext.CommitBreadcrumbsDataFetcherDelegate;
import fr.brarivan.perseus.server.app.controllers.editingContext.ProjectBreadcrumbsDataFetcherDelegate;
import fr.brarivan.perseus.server.app.data.CommitEditingContext;
import fr.brarivan.perseus.server.app.data.GQLModelObjectRef;
import fr.brarivan.perseus.server.app.data.ProjectEditingContext;

import graphql.schema.DataFetchingEnvironment;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.core.api.IEditingContext;
import org.eclipse.sirius.components.core.api.IEditingContextSearchService;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;

@QueryDataFetcher(type = "EditingContext", field = "breadCrumbs")
public class EditingContextBreadCrumbsDataFetcher
		implements IDataFetcherWithFieldCoordinates<List<GQLModelObjectRef>> {

	/**
	 * The name of the argument containing the id of the root object which may be a ModelObject or a Model depending of
	 * the requested editing context.
	 */
	private static final String ARG_OBJECT_ID = "objectId";

	/**
	 * The name of the argument containing the modelId of the model which owns the root object with the requested uid.
	 */
	private static final String ARG_MODEL_ID = "modelId";

	private final IEditingContextSearchService editingContextSearchService;

	private final ProjectBreadcrumbsDataFetcherDelegate projectDelegate;

	private final CommitBreadcrumbsDataFetcherDelegate commitDelegate;

	public EditingContextBreadCrumbsDataFetcher(IEditingContextSearchService editingContextSearchService,
			ProjectBreadcrumbsDataFetcherDelegate projectDelegate,
			CommitBreadcrumbsDataFetcherDelegate commitDelegate) {
		this.editingContextSearchService = Objects.requireNonNull(editingContextSearchService);
		this.projectDelegate = Objects.requireNonNull(projectDelegate);
		this.commitDelegate = Objects.requireNonNull(commitDelegate);
	}

	@Override
	public List<GQLModelObjectRef> get(DataFetchingEnvironment environment) throws Exception {
		// The parent value of this field is cast to a String id; a source of another type would
		// fail with ClassCastException.
		String editingContextId = environment.getSource();

		Optional<IEditingContext> optEditingContext = this.editingContextSearchService.findById(editingContextId);

		/* @formatter:off */
		return optEditingContext.map(editingContext -> {
			String uid = environment.getArgument(ARG_OBJECT_ID);
			// Declared as Number so that whichever boxed integer type the argument arrives as is
			// accepted; it is null when the argument is omitted, and narrowing is left to the
			// delegate.
			Number modelId = environment.getArgument(ARG_MODEL_ID);

			if (editingContext instanceof ProjectEditingContext) {
				ProjectEditingContext pec = (ProjectEditingContext) editingContext;
				// Note the delegate argument order here is context, modelId, uid, unlike the
				// model-objects fetcher which passes the ids before the modelId.
				return this.projectDelegate.get(pec, modelId, uid);
			} else if (editingContext instanceof CommitEditingContext){
				CommitEditingContext cec = (CommitEditingContext) editingContext;
				return this.commitDelegate.get(cec, modelId, uid);
			}

			// An unrecognised context type gives the same empty list as a missing context, so the
			// two cases look identical to the client.
			return List.<GQLModelObjectRef>of();
		}).orElseGet(List::of);
		/* @formatter:on */
	}

}
