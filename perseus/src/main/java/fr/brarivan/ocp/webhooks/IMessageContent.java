/*
 * Contract for webhook payloads, each exposing the instant it was created.
 */
package fr.brarivan.ocp.webhooks;

import java.time.Instant;

public interface IMessageContent {

	Instant createdOn();

}
