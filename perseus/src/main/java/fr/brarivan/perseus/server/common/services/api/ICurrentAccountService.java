/*
 * Supplies the current account id and may throw IllegalStateException.
 */
package fr.brarivan.perseus.server.common.services.api;

import java.util.UUID;

public interface ICurrentAccountService {

    UUID getCurrentAccountId() throws IllegalStateException;

}
