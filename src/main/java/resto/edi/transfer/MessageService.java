/*
 * Exchange of EDI messages through some store (files in a directory for Kontur): saves a message
 * to send and tells where it was put.
 */
package resto.edi.transfer;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @param <TLocation>       где сохраняется сообщение (например, путь к файлу)
 * @param <TSendMessage>    отправляемое сообщение
 * @param <TReceiveMessage> получаемое сообщение
 */
public interface MessageService<TLocation, TSendMessage, TReceiveMessage> {

    /**
     * Сохраняет сообщение для отправки.
     *
     * @param subPath подкаталог хранилища; null - корень хранилища
     * @return где сохранено сообщение
     */
    TLocation saveMessage(@Nullable String subPath, @NotNull TSendMessage message) throws IOException;
}
