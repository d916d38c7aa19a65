/*
 * Tests an access level on a resource, either as a boolean or by throwing
 * AccessForbiddenException.
 */
package fr.brarivan.perseus.server.common.services.api;

public interface IProjectAccessLevelService {

    boolean hasAccessLevel(String accessLevel, String resourceId);
    
    void checkAccessLevel(String accessLevel, String resourceId) throws AccessForbiddenException;

}
