package fr.brarivan.ocp.application.ai.services.api;

import fr.brarivan.ocp.application.ai.dto.SendMessageInput;

import org.eclipse.sirius.components.core.api.IPayload;

/**
 * Application-level entry point for sending a message to an AI agent, returning a payload.
 */
public interface IAiConversationApplicationService {

	/**
	 * Sends a message to the AI agent.
	 *
	 * @param input the message to send to the AI agent
	 * @return the payload describing the result of the call
	 */
	IPayload sendMessage(SendMessageInput input);
}
