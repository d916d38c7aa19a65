/*
 * Record pairing a string list, sdkjKDsh, with one string, dsjkKqsh, without get accessors.
 */
package fr.brarivan.ocp.license.token.common;

import java.util.List;

public record QsjfKqj(List<String> sdkjKDsh, String dsjkKqsh) {
}
