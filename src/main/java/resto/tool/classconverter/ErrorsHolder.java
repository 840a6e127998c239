/*
 * Gathers conversion errors as message and throwable pairs, logging each one as it arrives, and
 * later folds them into one exception. Callers are expected to check hasErrors before asking for
 * the summary, since asking with nothing collected throws.
 */
package resto.tool.classconverter;

import java.util.ArrayList;
import java.util.Collection;

import org.javatuples.Pair;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.utils.log4j.RestoLogger;
import resto.utils.reflect.ReflectionUtil;

/**
 * Класс для сбора ошибок в процессе конвертации.
 * Содержит коллекцию ошибок.
 */
public class ErrorsHolder {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /** Коллекция ошибок. */
    @NotNull
    private final Collection<Pair<String, Throwable>> errors = new ArrayList<>();

    /**
     * Проверяет, есть ли ошибки.
     * @return есть ли собранные ошибки
     */
    public boolean hasErrors() {

        return !errors.isEmpty();
    }

    /**
     * Возвращает исключение со сводкой собранных ошибок.
     */
    public @NotNull RestoException generateSummaryException() {

        if (errors.isEmpty()) {

            // An empty collection means the caller skipped the hasErrors check; the caller's
            // method name goes into the message.
            throw RestoException.format("Incorrect usage of method: %s", ReflectionUtil.getCallerMethodName());
        }

        StringBuilder sb = new StringBuilder();

        for (Pair<String, Throwable> e : errors) {

            // One line per error in the form message, colon, cause message; a null cause message
            // is appended as the text null.
            sb.append(e.getValue0()).append(": ").append(e.getValue1().getMessage()).append(System.lineSeparator());
        }

        RestoException summary = RestoException.format("There were errors: %s%n", sb.toString());

        // The original throwables are attached as suppressed so their stack traces stay with the
        // summary.
        for (Pair<String, Throwable> e : errors) {

            summary.addSuppressed(e.getValue1());
        }

        return summary;
    }

    /**
     * Записывает в логи и в коллекцию ошибку конвертации.
     * @param message описание причины ошибки
     * @param e исключение
     */
    public void appendError(@NotNull String message, @NotNull Throwable e) {

        // Logged at once, so errors are visible even if no summary is ever built.
        LOG.error(message, e);
        errors.add(new Pair<>(message, e));
    }
}
