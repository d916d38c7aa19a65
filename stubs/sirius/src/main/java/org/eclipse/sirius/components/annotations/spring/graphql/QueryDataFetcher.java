// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.annotations.spring.graphql;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Service;

/**
 * Marks a data fetcher bean answering the query field {@code type.field} of the GraphQL schema.
 */
@Service
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface QueryDataFetcher {

    String type();

    String field();
}
