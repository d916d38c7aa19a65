// Stand-in for a chat model (no model can be had here): it answers with the user's last message, word by word.
package fr.brarivan.stubs.ai;

import java.util.Arrays;
import java.util.List;

import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.model.Generation;
import org.springframework.ai.chat.prompt.Prompt;

import reactor.core.publisher.Flux;

/**
 * A chat model that repeats the last message of the user: whole when called, one word per response when streamed.
 */
public class EchoChatModel implements ChatModel {

    @Override
    public ChatResponse call(Prompt prompt) {
        return this.toResponse(this.lastUserMessage(prompt));
    }

    @Override
    public Flux<ChatResponse> stream(Prompt prompt) {
        List<String> words = Arrays.stream(this.lastUserMessage(prompt).split("(?<=\\s)")).filter(word -> !word.isEmpty()).toList();
        return Flux.fromIterable(words).map(this::toResponse);
    }

    private String lastUserMessage(Prompt prompt) {
        var userMessages = prompt.getUserMessages();
        String text = "";
        if (!userMessages.isEmpty()) {
            text = userMessages.get(userMessages.size() - 1).getText();
        }
        return text == null ? "" : text;
    }

    private ChatResponse toResponse(String text) {
        return new ChatResponse(List.of(new Generation(new AssistantMessage(text))));
    }
}
