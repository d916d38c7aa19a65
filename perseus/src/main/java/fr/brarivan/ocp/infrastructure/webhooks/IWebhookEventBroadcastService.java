package fr.brarivan.ocp.infrastructure.webhooks;

import fr.brarivan.ocp.webhooks.Message;

import java.util.List;

/**
 * Sends a webhook message to the given webhook URLs.
 */
public interface IWebhookEventBroadcastService {

    void broadcastEvent(List<String> urls, Message message);

}
