/*
 * Base for the converters that write C# source into a caller-supplied PrintWriter, sharing the
 * config, the target namespace and an ErrorsHolder. Subclasses provide convert and the using
 * directives; the shared header opens the namespace block and the footer closes it, so output must
 * be header, body, then footer. The writer is neither flushed nor closed here; its owner handles
 * that.
 */
package resto.tool.classconverter.csharp;

import java.io.PrintWriter;

import org.jetbrains.annotations.NotNull;

import resto.tool.classconverter.ConverterConfig;
import resto.tool.classconverter.ErrorsHolder;

/**
 * Базовый класс для классов, конвертирующих Java-классы и сервисы в C#.
 */
public abstract class CSharpBaseConverter {

    /** Конфиг.*/
    @NotNull
    protected final ConverterConfig config;

    /** Пространство имен будущего вывода. */
    @NotNull
    private final String namespace;

    /** Писатель, с помощью которого формируется итоговый код на C#. */
    @NotNull
    protected final PrintWriter pw;

    /** Хранилище для ошибок. */
    @NotNull
    protected final ErrorsHolder errorsHolder;

    /**
     * Конструктор.
     * @param namespace пространство имен
     * @param config конфиг
     * @param pw писатель, с помощью которого формируется код на C#
     * @param errorsHolder хранилище для ошибок
     */
    protected CSharpBaseConverter(@NotNull String namespace,
                                  @NotNull ConverterConfig config,
                                  @NotNull PrintWriter pw,
                                  @NotNull ErrorsHolder errorsHolder) {

        this.namespace = namespace;
        this.config = config;
        this.pw = pw;
        this.errorsHolder = errorsHolder;
    }

    /** Основной метод конвертации. */
    public abstract void convert();

    /** Выдаёт в поток писателя соответствующие using'и. */
    protected abstract void writeCSharpUsing();

    /** Выдаёт в писателя справочный комментарий и строку открытия пространства имен. */
    protected void writeCSharpHeader() {

        // Fixed explanatory comment copied verbatim into every generated file.
        pw.println("//");
        pw.println("// Этот класс генерируется ClassConverter'ом по соответствующим Java-файлам,");
        pw.println("// с аннотациями, перечисленными в серверном методе resto.db.TypesUtil#isConvertibleDataClass.");
        pw.println("// Например, в front\\address\\Address.java над классом есть аннотация @DataClassEntityField,");
        pw.println("// на её основе в этом файле создаётся класс Address.");
        pw.println("// Особенность: javadoc-комментарии тоже переносятся, java-тэги преобразуются в CSharp-тэги.");
        pw.println("//              Конвертация HTML-тэгов будет реализована в RMS-56179.");
        pw.println("// Особенность: поля, помеченные @DefaultNull, в конструкторе класса не присутствуют.");
        pw.println("//");
        pw.println("");
        // Analyzer suppressions disabled here are restored in the footer in reverse order, so each
        // generated file keeps them paired.
        pw.println("// ReSharper disable ConvertToAutoProperty");
        pw.println("// ReSharper disable PartialTypeWithSinglePart");
        pw.println("");
        // The namespace brace opened here stays open until writeCSharpFooter prints the matching
        // one; writing a header without a footer leaves the file unbalanced.
        pw.println("namespace " + namespace);
        pw.println("{");
    }

    /** Выдаёт в писателя строку завершения пространства имен. */
    protected void writeCSharpFooter() {

        // Closes the namespace brace opened by writeCSharpHeader.
        pw.println("}");
        pw.println("");
        pw.println("// ReSharper restore PartialTypeWithSinglePart");
        pw.println("// ReSharper restore ConvertToAutoProperty");
    }

    /**
     * Генерирует имя класса / сервиса с учётом кода модуля.
     *
     * @param defaultName имя класса / сервиса до добавления кода модуля
     * @return имя класса / сервиса с учётом кода модуля
     */
    protected @NotNull String withModuleCode(@NotNull String defaultName) {

        // The module code is prefixed with no separator: code Ab with name Store gives AbStore,
        // and a null code leaves Store unchanged.
        return config.getCode() != null
                ? config.getCode() + defaultName
                : defaultName;
    }
}
