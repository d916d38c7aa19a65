/*
 * Extends Spring Security's PermissionEvaluator without adding methods, giving implementations a
 * distinct type.
 */
package fr.brarivan.ocp.application.initialization.api;

import org.springframework.security.access.PermissionEvaluator;

public interface IOCPPermissionEvaluator extends PermissionEvaluator {
    
}
