/*
 * Record of one string, pZireyW; MdIshjre holds lists of these.
 */
package fr.brarivan.ocp.license.token.common.user;

public record FsdklDso(String pZireyW) {
}
