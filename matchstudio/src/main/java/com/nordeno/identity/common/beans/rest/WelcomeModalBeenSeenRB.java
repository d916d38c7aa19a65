/*
 * Lombok bean with one package-private flag, which code outside the package reaches through the
 * generated isWelcomeModalBeenSeen() and its setter.
 */
package com.nordeno.identity.common.beans.rest;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class WelcomeModalBeenSeenRB {
    boolean welcomeModalBeenSeen;
}
