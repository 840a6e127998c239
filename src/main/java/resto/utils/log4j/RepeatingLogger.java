/*
 * Limits how often repeated log messages are written. Counts are kept per format string and,
 * inside that, per caller-chosen key. incrementAndGetCount is synchronized and returns the running
 * count for a (format string, key) pair, which callers compare with getQuantityOfMessagesToLog. On
 * close, each pair that went past the limit writes one summary line through the level logger
 * stored for that format string.
 */
package resto.utils.log4j;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.jcip.annotations.GuardedBy;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Данный класс предоставляет возможности по ограничению количества повторных сообщений.
 * При этом учёт ведётся отдельно для каждого форматирующего шаблона.<br/>
 * Например, можно быть уверенным, что в DEBUG-режиме в лог будет сброшен ровно такой объём трассировочной информации,
 * какой необходим для диагностики проблем.
 */
public class RepeatingLogger implements AutoCloseable {

    /**
     * Lets callers pass a lazily computed key.
     */
    public interface KeySupplier extends Supplier<Object> { }

    // Количество сообщений, которые следует отправить в лог по умолчанию.
    private static final int DEFAULT_QUANTITY_OF_MESSAGES_TO_LOG = 3;

    /**
     * Threshold that close compares each count against.
     */
    private final int quantityOfMessagesToLog;

    /**
     * Key that callers can get through getDefaultKey; it may be null.
     */
    @Nullable
    private final Object defaultKey;

    /** Механизм ключей нужен, чтобы логгировать сообщения для разных источников отдельно. <p/>
     *  Так, например, если в пакетном режиме ошибка случилась со всеми документами,
     *  логгануть хотя бы несколько сообщений поможет ключ, указывающий на guid документа. */
    @GuardedBy("this")
    @NotNull
    private final Map<String, Counter> countersByFormatString = Collections.synchronizedMap(new LinkedHashMap<>());

    /** Конструктор с количеством сообщений и ключом, заданными по умолчанию. */
    public RepeatingLogger() {
        this(DEFAULT_QUANTITY_OF_MESSAGES_TO_LOG);
    }

    /** Конструктор с ключом, заданным по умолчанию. */
    public RepeatingLogger(final int quantityOfMessagesToLog) {
        this(quantityOfMessagesToLog, null);
    }

    /** Конструктор с количеством сообщений, заданным по умолчанию. */
    public RepeatingLogger(@Nullable final Object defaultKey) {
        this(DEFAULT_QUANTITY_OF_MESSAGES_TO_LOG, defaultKey);
    }

    public RepeatingLogger(
            final int quantityOfMessagesToLog,
            @Nullable final Object defaultKey
    ) {
        this.quantityOfMessagesToLog = quantityOfMessagesToLog;
        this.defaultKey = defaultKey;
    }

    /**
     * Returns the count after this call: 1 the first time, 2 the second, and so on. The first
     * logger seen for a format string is kept for it, and later loggers for that format string are
     * ignored. A null key is allowed because the inner map is a LinkedHashMap. Math::addExact
     * throws ArithmeticException rather than wrapping past Integer.MAX_VALUE.
     */
    synchronized int incrementAndGetCount(@NotNull final RestoLoggerForLevel logger,
                                          @NotNull final String formatString,
                                          @Nullable final Object key) {
        Counter counter = countersByFormatString.computeIfAbsent(
                formatString,
                _formatString -> new Counter(logger));

        return counter.countersByKey.merge(key, 1, Math::addExact);
    }

    int getQuantityOfMessagesToLog() {
        return quantityOfMessagesToLog;
    }

    @Nullable
    Object getDefaultKey() {
        return defaultKey;
    }

    @Override
    public synchronized void close() {
        // Both loops keep insertion order, so summaries appear in the order the messages were
        // first seen. Counters are not reset, so a later call reports the totals again.
        for (final Map.Entry<String, Counter> outerEntry : countersByFormatString.entrySet()) {
            final Counter counter = outerEntry.getValue();
            final String formatString = outerEntry.getKey();

            for (final Map.Entry<Object, Integer> entry : counter.countersByKey.entrySet()) {
                // For example, with a limit of 3 and 10 calls, this reports "Skipped: 7".
                if (entry.getValue() > quantityOfMessagesToLog) {
                    counter.logger.format(
                            "Not logged repeated messages. Skipped: %4d, message: '%s', key: '%s'",
                            (entry.getValue() - quantityOfMessagesToLog),
                            formatString,
                            entry.getKey()
                    );
                }
            }
        }
    }

    /**
     * Класс для хранения логгера и счётчиков вызовов по ключам
     */
    private static class Counter {

        /**
         * Logger that was passed when this format string was first counted; close writes the
         * summary through it.
         */
        @NotNull
        private final RestoLoggerForLevel logger;

        /**
         * K - ключ для логгирования, V - количество вызовов логгирования.
         */
        @NotNull
        private final Map<Object, Integer> countersByKey;

        /**
         * The inner map is not synchronized on its own; it is only touched inside the synchronized
         * methods of RepeatingLogger.
         */
        private Counter(@NotNull final RestoLoggerForLevel logger) {
            this.countersByKey = new LinkedHashMap<>();
            this.logger = logger;
        }
    }
}
