// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.graphql.api;

import java.io.InputStream;

/**
 * A file sent with a multipart GraphQL request.
 */
public record UploadFile(String name, InputStream inputStream) {
}
