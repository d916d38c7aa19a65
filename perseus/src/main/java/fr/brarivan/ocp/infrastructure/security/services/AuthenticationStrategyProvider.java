/*
 * Builds the list of sign-in strategies shown to users: one OAuth2 strategy per registered OAuth2
 * client, plus a credentials strategy. Each tab label, button label and description is read from
 * an Environment property keyed by the strategy id, and falls back to a message from the message
 * service when unset. OAuth2 entries are sorted by tab label and the credentials entry is appended
 * after them. When an order list is configured, the whole list is then re-sorted by each
 * strategy's position in that list.
 */
package fr.brarivan.ocp.infrastructure.security.services;

import fr.brarivan.ocp.application.authentication.dto.CredentialsAuthenticationStrategy;
import fr.brarivan.ocp.application.authentication.dto.IAuthenticationStrategy;
import fr.brarivan.ocp.application.authentication.dto.OAuth2AuthenticationStrategy;
import fr.brarivan.ocp.application.authentication.services.api.IAuthenticationStrategyProvider;
import fr.brarivan.ocp.domain.services.api.IOCPMessageService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.security.oauth2.client.autoconfigure.OAuth2ClientProperties;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

@Service
public class AuthenticationStrategyProvider implements IAuthenticationStrategyProvider {

    /**
     * The %s placeholder takes the client registration id, or "credentials" for the credentials
     * strategy, in all three templates.
     */
    private static final String LABEL_PROPERTY_TEMPLATE = "ocp.security.authentication.strategies.%s.tab-label";

    private static final String BUTTON_PROPERTY_TEMPLATE = "ocp.security.authentication.strategies.%s.button-label";

    private static final String DESCRIPTION_PROPERTY_TEMPLATE = "ocp.security.authentication.strategies.%s.description";

    /**
     * Configured strategy ids; when non-empty they decide the final order, matched without regard
     * to case.
     */
    private final List<String> strategiesOrder;

    /**
     * Empty when no OAuth2 client properties bean is present, in which case only the credentials
     * strategy is returned.
     */
    private final Optional<OAuth2ClientProperties> optionalProperties;

    private final Environment environment;

    private final IOCPMessageService messageService;

    public AuthenticationStrategyProvider(Optional<OAuth2ClientProperties> optionalProperties, @Value("${ocp.security.authentication.strategies.order:null}") List<String> strategiesOrder, Environment environment,
            IOCPMessageService messageService) {
        this.optionalProperties = Objects.requireNonNull(optionalProperties);
        // An absent value becomes an empty list, and an empty list skips the final re-sort.
        this.strategiesOrder = Objects.requireNonNullElseGet(strategiesOrder, List::of);
        this.environment = Objects.requireNonNull(environment);
        this.messageService = Objects.requireNonNull(messageService);
    }

    public List<IAuthenticationStrategy> getAuthenticationStrategies() {
        // The registration id is both the property key and the default tab label; a null
        // registration map yields no OAuth2 entries. The result goes into a mutable ArrayList
        // because the credentials strategy is added below.
        List<IAuthenticationStrategy> strategies = this.optionalProperties
                .map(OAuth2ClientProperties::getRegistration)
                .map(Map::keySet)
                .stream().flatMap(Collection::stream)
                .map(client -> new OAuth2AuthenticationStrategy(client, this.getTabLabel(client, client),
                        this.getButtonLabel(client, this.messageService.signinWith(client)),
                        this.getDescription(client, this.messageService.redirectToIdentityProvider())))
                .sorted(Comparator.comparing(OAuth2AuthenticationStrategy::tabLabel))
                .collect(Collectors.toCollection(ArrayList::new));

        // Used as the property key for the credentials labels and description, and also as the id
        // matched in the order list.
        String credentialsId = "credentials";
        String credentialsTabLabel = this.getTabLabel(credentialsId, this.messageService.credentials());
        String credentialsButtonLabel = this.getButtonLabel(credentialsId, this.messageService.signin());
        String credentialsDescription = this.getDescription(credentialsId, this.messageService.credentialsLoginSystem());
        // Added after the OAuth2 sort, so with no configured order credentials always comes last.
        strategies.add(new CredentialsAuthenticationStrategy(credentialsTabLabel, credentialsButtonLabel, credentialsDescription));
        List<IAuthenticationStrategy> orderedStrategies = strategies;
        if (!this.strategiesOrder.isEmpty()) {
            // Configured ids are lowercased here, and position lowercases the strategy id, so
            // "GitHub" in the order matches client "github". The sort is stable, so strategies
            // with the same position keep their earlier relative order.
            List<String> normalizedOrder = this.strategiesOrder.stream().map(String::toLowerCase).toList();
            orderedStrategies = strategies.stream()
                    .sorted(Comparator.comparingInt(strategy -> this.position(strategy, normalizedOrder)))
                    .toList();
        }
        return orderedStrategies;
    }

    /**
     * Uses the OAuth2 client id, or "credentials" for any other strategy type, and returns its
     * index in the order list. Ids that are not listed get Integer.MAX_VALUE, which puts them
     * after every listed id. With the order [credentials, github], credentials gets 0, github gets
     * 1 and gitlab gets MAX_VALUE.
     */
    private int position(IAuthenticationStrategy strategy, List<String> orderList) {
        String idToSearch = "credentials";
        if (strategy instanceof OAuth2AuthenticationStrategy oauth2Strategy) {
            idToSearch = oauth2Strategy.clientId();
        }
        int index = orderList.indexOf(idToSearch.toLowerCase());
        if (index < 0) {
            index = Integer.MAX_VALUE;
        }
        return index;
    }

    /**
     * Returns the per-strategy property when it is set and the supplied default otherwise; the two
     * methods below do the same for their own templates.
     */
    private String getTabLabel(String id, String defaultLabel) {
        return this.environment.getProperty(LABEL_PROPERTY_TEMPLATE.formatted(id), defaultLabel);
    }

    private String getButtonLabel(String id, String defaultLabel) {
        return this.environment.getProperty(BUTTON_PROPERTY_TEMPLATE.formatted(id), defaultLabel);
    }

    private String getDescription(String id, String defaultDescription) {
        return this.environment.getProperty(DESCRIPTION_PROPERTY_TEMPLATE.formatted(id), defaultDescription);
    }

}
