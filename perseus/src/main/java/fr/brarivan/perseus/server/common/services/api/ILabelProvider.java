/*
 * Supplies a display name and an icon URI for objects of one type.
 */
package fr.brarivan.perseus.server.common.services.api;

import java.net.URI;

public interface ILabelProvider<T> {
    public String getName(T object);

    public URI getIconURI(T object);
}
