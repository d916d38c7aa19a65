// Stand-in for a chat model provider's auto-configuration: registers the echo model when perseus.ai.stub.enabled=true.
package fr.brarivan.stubs.ai;

import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;

/**
 * Gives the server a chat model (and the chat client builder the AI conversations use) only when the setting
 * {@code perseus.ai.stub.enabled} is true.
 */
@AutoConfiguration
@ConditionalOnProperty(prefix = "perseus.ai.stub", name = "enabled", havingValue = "true")
public class EchoChatModelAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean(ChatModel.class)
    public ChatModel echoChatModel() {
        return new EchoChatModel();
    }

    @Bean
    @ConditionalOnMissingBean(ChatClient.Builder.class)
    public ChatClient.Builder chatClientBuilder(ChatModel chatModel) {
        return ChatClient.builder(chatModel);
    }
}
