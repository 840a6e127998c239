/*
 * Produces the C# output files: one with the entity classes and one with the services, written in
 * either the classic form or the v3 API form. The constructor fixes each file's path and namespace
 * in an EnumMap keyed by file type; convertImpl deletes all old outputs, then writes entities and
 * one service variant. Each file is opened as UTF-8 and closed by try-with-resources, conversion
 * errors go to the inherited errorsHolder, and failures to open a file are rethrown unchecked.
 */
package resto.tool.classconverter.csharp;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.rpc.ServiceCaller;
import resto.tool.classconverter.BaseCodeGenerator;
import resto.tool.classconverter.ConverterConfig;
import resto.tool.classconverter.csharp.entities.CSharpEntitiesConverter;
import resto.tool.classconverter.csharp.servicies.CSharpServicesConverter;
import resto.utils.FileUtil;
import resto.utils.Pair;

/**
 * Генератор для CSharp.
 */
public class CSharpGenerator extends BaseCodeGenerator {

    /** Кодировка UTF-8. */
    private static final String ENCODING_UTF_8 = "UTF-8";

    /**
     * Тип файла с кодом на C#.
     */
    private enum FileType {

        /** Файл с сущностями. */
        ENTITIES,

        /** Файл с сервисами. */
        SERVICES,

        /** Файл с сервисами API v3. */
        SERVICES_V3
    }

    /**
     * Хранилище файлов.
     */
    Map<FileType, Pair<Path, String>> outputFiles = new EnumMap<>(FileType.class);

    /**
     * Конфиг.
     */
    @NotNull
    private final ConverterConfig config;

    /**
     * Конструктор.
     * @param config конфигурация для конвертера
     */
    public CSharpGenerator(@NotNull ConverterConfig config) {

        this.config = config;

        final Path outputDir = config.getOutputDirectory();

        // The entity and classic service files share one namespace; the v3 services file gets its
        // own.
        outputFiles.put(FileType.ENTITIES, Pair.create(outputDir.resolve("RestoEntities.cs"), "Resto.Data"));
        outputFiles.put(FileType.SERVICES, Pair.create(outputDir.resolve("RestoServices.cs"), "Resto.Data"));
        outputFiles.put(FileType.SERVICES_V3, Pair.create(outputDir.resolve("RestoServicesV3.cs"), "Resto.Data.V3"));
    }

    @Override
    protected void convertImpl(@NotNull Collection<Class<?>> classes, @NotNull Collection<ServiceCaller<?>> services) {

        // Удаляем ранее сгенерированные файлы
        outputFiles.values().stream().map(Pair::getFirstStrict).forEach(FileUtil::tryDeleteIfExists);

        // Entities are always regenerated; only one service file is, so the other variant stays
        // deleted after the cleanup above.
        convertClasses(classes);
        if (config.isServicesApiV3()) {

            // v3 services are named by the simple name of their service class, while classic ones
            // use the caller's service name.
            convertServices(services, serviceCaller -> serviceCaller.getServiceClass().getSimpleName(), FileType.SERVICES_V3);
        } else {

            convertServices(services, ServiceCaller::getServiceName, FileType.SERVICES);
        }
    }

    /**
     * Конвертирует классы-сущности в C#.
     * @param classes классы-сущности
     */
    public void convertClasses(@NotNull Collection<Class<?>> classes) {

        // Path and namespace come from the map filled in the constructor.
        final Path path = outputFiles.get(FileType.ENTITIES).getFirstStrict();
        String namespace = outputFiles.get(FileType.ENTITIES).getSecondStrict();
        // The writer creates or truncates the file; PrintWriter does not throw on write errors, so
        // only failing to open the file reaches the catch block.
        try (PrintWriter pw = new PrintWriter(Files.newBufferedWriter(path, Charset.forName(ENCODING_UTF_8)))) {

            new CSharpEntitiesConverter(classes, namespace, config, pw, errorsHolder).convert();

        } catch (IOException e) {

            // Converted to an unchecked exception so convertImpl does not have to declare
            // IOException.
            throw RestoException.rethrow(e);
        }
    }

    /**
     * Конвертирует сервисы в C# и записывает их в файл заданного типа.
     *
     * @param services сервисы
     * @param serviceNameFunction функция получения имени сервиса
     * @param fileType тип файла с кодом на C#
     */
    private void convertServices(@NotNull Collection<ServiceCaller<?>> services,
                                 @NotNull Function<ServiceCaller<?>, String> serviceNameFunction,
                                 @NotNull FileType fileType) {

        Path path = outputFiles.get(fileType).getFirstStrict();
        String namespace = outputFiles.get(fileType).getSecondStrict();
        try (PrintWriter pw = new PrintWriter(Files.newBufferedWriter(path, Charset.forName(ENCODING_UTF_8)))) {

            // The chosen naming function and namespace decide which service variant ends up in
            // this file.
            new CSharpServicesConverter(services, serviceNameFunction, namespace, config, pw, errorsHolder).convert();

        } catch (IOException e) {

            throw RestoException.rethrow(e);
        }
    }
}
