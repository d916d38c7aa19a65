/*
 * Spring Security principal for an OAuth 1 user, exposing its account id and name.
 */
package fr.brarivan.perseus.server.oauth.api;

import java.util.UUID;

import org.springframework.security.core.AuthenticatedPrincipal;

public interface IOAuth1User extends AuthenticatedPrincipal {

	UUID getAccountId();

	String getName();

}
