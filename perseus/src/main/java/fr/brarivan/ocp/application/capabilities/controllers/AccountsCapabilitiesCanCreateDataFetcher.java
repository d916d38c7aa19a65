/*
 * Resolves canCreate on AccountsCapabilities by combining a configuration switch with a check of
 * the Account create capability.
 */
package fr.brarivan.ocp.application.capabilities.controllers;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.web.application.capability.services.api.ICapabilityEvaluator;
import org.springframework.beans.factory.annotation.Value;

@QueryDataFetcher(type = "AccountsCapabilities", field = "canCreate")
public class AccountsCapabilitiesCanCreateDataFetcher implements IDataFetcherWithFieldCoordinates<Boolean> {

    private final ICapabilityEvaluator capabilityEvaluator;

    private final Boolean canCreateNewAccounts;

    /**
     * The switch comes from ocp.authentication.can-create-new-accounts and is false when that
     * property is unset.
     */
    public AccountsCapabilitiesCanCreateDataFetcher(ICapabilityEvaluator capabilityEvaluator, @Value("${ocp.authentication.can-create-new-accounts:false}") boolean canCreateNewAccounts) {
        this.capabilityEvaluator = Objects.requireNonNull(capabilityEvaluator);
        this.canCreateNewAccounts = canCreateNewAccounts;
    }

    @Override
    public Boolean get(DataFetchingEnvironment environment) throws Exception {
        // The switch is tested first, so when it is false the evaluator is never called and the
        // answer is false. The capability is checked with a null identifier rather than a
        // particular account.
        return this.canCreateNewAccounts && this.capabilityEvaluator.hasCapability("Account", null, "create");
    }
}
