// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.graphql.api;

import graphql.schema.DataFetcher;

/**
 * A data fetcher bean; the coordinates (type and field) it answers come from its data fetcher annotation.
 */
public interface IDataFetcherWithFieldCoordinates<T> extends DataFetcher<T> {
}
