/*
 * Resolves the Query field contactAdminLink to a string that is read once from configuration when
 * the bean is built.
 */
package fr.brarivan.ocp.application.authentication.controller;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.springframework.beans.factory.annotation.Value;

@MutationDataFetcher(type = "Query", field = "contactAdminLink")
public class QueryContactAdminLinkDataFetcher implements IDataFetcherWithFieldCoordinates<String> {

    private final String contactAdminLink;

    /**
     * Takes the ocp.contact-admin.link property, or the default after the colon when the property
     * is unset; the value then stays fixed for the bean's lifetime.
     */
    public QueryContactAdminLinkDataFetcher(@Value("${ocp.contact-admin.link:https://www.vendor.example/en/contact}") String contactAdminLink) {
        this.contactAdminLink = Objects.requireNonNull(contactAdminLink);
    }

    @Override
    public String get(DataFetchingEnvironment environment) throws Exception {
        return this.contactAdminLink;
    }
}
