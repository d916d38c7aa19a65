/*
 * Marker interface with no methods, used as the element type of representation lists.
 */
package fr.brarivan.perseus.server.services.api.dto.model;

public interface IModelObjectNode {

}
