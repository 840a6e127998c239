/*
 * Collects the outcome of several checks into one debug message, one cashier message and an error
 * flag. The first addProblem call sets the flag and both texts; later calls append new text after
 * a newline. Both messages stay null and hasError stays false until a problem is added.
 */
package resto.frontDelivery.checkers;

import org.jetbrains.annotations.NotNull;

/**
 * Результат проверки. Собирает в себе все возникшие ошибки.
 *
 */
public class CheckerResult {
    /**
     * Сообщение об искючении для отладки.
     */
    private String systemMessage;
    /**
     * Сообщение об искючении для кассира.
     */
    private String userMessage;
    /**
     * При значении true хотя бы одна из проверек не пройдена.
     */
    private boolean hasError;

    public String getSystemMessage() {
        return systemMessage;
    }

    public String getUserMessage() {
        return userMessage;
    }

    public boolean hasError() {
        return hasError;
    }

    /**
     * Добавляет ошибку. Повторы отсекаются по тексту ошибки.
     */
    public void addProblem(@NotNull String addedSystemMessage, @NotNull String addedUserMessage) {
        if (!hasError) {
            hasError = true;
            systemMessage = addedSystemMessage;
            userMessage = addedUserMessage;
        } else {
            // Repeats are found by substring, so adding "over limit" after "length over limit"
            // adds nothing.
            if (!systemMessage.contains(addedSystemMessage)) {
                systemMessage = String.format("%s\n%s", systemMessage, addedSystemMessage);
            }
            if (!userMessage.contains(addedUserMessage)) {
                userMessage = String.format("%s\n%s", userMessage, addedUserMessage);
            }
        }
    }
}
