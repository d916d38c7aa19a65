/*
 * Supplies the set of URL strings whitelisted for content security policy.
 */
package fr.brarivan.perseus.server.common.services.api;

import java.util.Set;

public interface ICspWhiteListProvider {

	Set<String> getUrlWhitelist();

}
