/*
 * Resolves the modelObjects field of an EditingContext. The parent value is taken as the editing
 * context id and looked up; the found context is then dispatched by concrete type to the project
 * or commit delegate along with the objectIds list and the modelId argument. Any other context
 * type, or an id that matches no context, gives an empty list instead of an error. The arguments
 * are read only after a context has been found.
 */
package fr.brarivan.perseus.server.app.controllers;

import fr.brarivan.perseus.server.app.controllers.editingContext.CommitModelObjectsDataFetcherDelegate;
import fr.brarivan.perseus.server.app.controllers.editingContext.ProjectModelObjectsDataFetcherDelegate;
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

@QueryDataFetcher(type = "EditingContext", field = "modelObjects")
public class EditingContextModelObjectsDataFetcher implements IDataFetcherWithFieldCoordinates<List<GQLModelObjectRef>> {

	/**
	 * The name of the argument containing the list of ids of the model object to fetch.
	 */
	private static final String ARG_OBJECT_IDS = "objectIds";

	/**
	 * The name of the argument containing the modelId of the model which owns the requested model objects.
	 */
	private static final String ARG_MODEL_ID = "modelId";

	private final IEditingContextSearchService editingContextSearchService;

	private final ProjectModelObjectsDataFetcherDelegate projectDelegate;

	private final CommitModelObjectsDataFetcherDelegate commitDelegate;

	public EditingContextModelObjectsDataFetcher(IEditingContextSearchService editingContextSearchService,
			ProjectModelObjectsDataFetcherDelegate projectDelegate,
			CommitModelObjectsDataFetcherDelegate commitDelegate) {
		this.editingContextSearchService = Objects.requireNonNull(editingContextSearchService);
		this.projectDelegate = Objects.requireNonNull(projectDelegate);
		this.commitDelegate = Objects.requireNonNull(commitDelegate);
	}

	@Override
	public List<GQLModelObjectRef> get(DataFetchingEnvironment environment) throws Exception {
		String editingContextId = environment.getSource();

		Optional<IEditingContext> optEditingContext = this.editingContextSearchService.findById(editingContextId);

		/* @formatter:off */
		return optEditingContext.map(editingContext -> {
			// The assignment is unchecked, so the elements are not verified as strings here; a
			// missing argument passes null on to the delegate.
			List<String> uids = environment.getArgument(ARG_OBJECT_IDS);
			// Number accepts whichever boxed integer type the argument arrives as, and is null
			// when omitted.
			Number modelId = environment.getArgument(ARG_MODEL_ID);

			if (editingContext instanceof ProjectEditingContext) {
				ProjectEditingContext pec = (ProjectEditingContext) editingContext;
				// Unlike the breadcrumbs fetcher, the ids are passed before the modelId, so keep
				// this order if the delegate signatures change.
				return this.projectDelegate.get(pec, uids, modelId);
			} else if (editingContext instanceof CommitEditingContext){
				CommitEditingContext cec = (CommitEditingContext) editingContext;
				return this.commitDelegate.get(cec, uids, modelId);
			}

			// Unrecognised context types fall through to the same empty list used when no context
			// is found.
			return List.<GQLModelObjectRef>of();
		}).orElseGet(List::of);
		/* @formatter:on */
	}

}
