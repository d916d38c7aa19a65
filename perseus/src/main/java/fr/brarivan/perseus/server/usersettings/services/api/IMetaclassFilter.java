/*
 * Declares a predicate over Long ids that also exposes a set of whitelisted ids.
 */
package fr.brarivan.perseus.server.usersettings.services.api;

import java.util.Set;
import java.util.function.Predicate;

public interface IMetaclassFilter extends Predicate<Long> {

	Set<Long> getMetaclassIdWhiteList();

}
