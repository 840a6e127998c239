/*
 * Generates one C# source file through the inherited PrintWriter, in the fixed order set by
 * convert(): using directives, header, a VersionInfo class, a body for each convertible data
 * class, an EntitiesRegistry class, then the footer. The version class combines the current server
 * Version with a protocol version and the list of model changes that version lacks. Each class
 * body is delegated to a converter from CSharpEntityConverterFactory, and a failure is recorded in
 * ErrorsHolder so the remaining classes still convert. The same isConvertibleDataClass filter
 * selects both the class bodies and the registry entries.
 */
package resto.tool.classconverter.csharp.entities;

import com.google.common.collect.Sets;

import java.io.PrintWriter;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.Version;
import resto.api.v3.protocol.ChangeIdService;
import resto.api.v3.protocol.ProtocolVersion;
import resto.core.RestoServiceLocator;
import resto.db.ConverterGenerics;
import resto.db.TypesUtil;
import resto.replication.DataReplicator;
import resto.tool.classconverter.ConverterConfig;
import resto.tool.classconverter.ErrorsHolder;
import resto.tool.classconverter.csharp.CSharpAccessModifier;
import resto.tool.classconverter.csharp.CSharpBaseConverter;
import resto.tool.classconverter.csharp.CSharpTypeConverter;
import resto.utils.log4j.RestoLogger;

public class CSharpEntitiesConverter extends CSharpBaseConverter {
    /**
     * Iterated twice, once for class bodies and once for registry entries, so both follow this
     * collection's iteration order.
     */
    @NotNull
    private final Collection<Class<?>> classes;

    private static final RestoLogger LOG = RestoLogger.getLogger();

    public CSharpEntitiesConverter(@NotNull Collection<Class<?>> classes,
                                   @NotNull String namespace,
                                   @NotNull ConverterConfig config,
                                   @NotNull PrintWriter pw,
                                   @NotNull ErrorsHolder errorsHolder)  {
        super(namespace, config, pw, errorsHolder);
        this.classes = classes;
    }

    /**
     * Each step appends to the same writer, so this call order is the order of sections in the
     * generated file.
     */
    @Override
    public void convert() {
        writeCSharpUsing();
        writeCSharpHeader();
        writeCSharpVersion();
        convertDataClasses();
        writeEntitiesRegistry();
        writeCSharpFooter();
    }

    @Override
    protected void writeCSharpUsing() {
        pw.println("using System;");
        pw.println("using System.Collections.Generic;");
        pw.println("");
        pw.println("using Resto.Common.Localization;");
        pw.println("using Resto.Framework.Common;");
        pw.println("using Resto.Framework.Data;");
        pw.println("using Resto.Framework.Common.XmlSerialization;");
        pw.println("using Resto.Framework.Attributes.JetBrains;");
        pw.println("");
    }

    /**
     * The version and protocol values are computed before anything is printed, so
     * getProtocolChanges can throw before VersionInfo is opened and no half-written class is left.
     */
    private void writeCSharpVersion() {
        Version version = Version.getCurrentVersion();
        String protocolVersion = getProtocolVersion();
        Set<String> protocolChanges = getProtocolChanges(protocolVersion);
        pw.println("\t" + CSharpAccessModifier.Mod.PUBLIC +
                " partial class " + withModuleCode("VersionInfo"));
        pw.println("\t{");
        pw.println("\t\t" + CSharpAccessModifier.Mod.PUBLIC +
                " static readonly long MAJOR = " + version.getMajor() + ";");
        pw.println("\t\t" + CSharpAccessModifier.Mod.PUBLIC +
                " static readonly long MINOR = " + version.getMinor() + ";");
        pw.println("\t\t" + CSharpAccessModifier.Mod.PUBLIC +
                " static readonly long BUILD = " + version.getBuild() + ";");
        pw.println("\t\t" + CSharpAccessModifier.Mod.PUBLIC +
                " static readonly long REVISION = " + version.getRevision() + ";");
        pw.println("\t\t" + CSharpAccessModifier.Mod.PUBLIC +
                " static readonly long BUILD_DATE_MILLIS = " + version.getBuildTimeMillis() + ";");
        pw.println("\t\t" + CSharpAccessModifier.Mod.PUBLIC +
                " static readonly string OFFICIAL_VERSION = \"" + version.getOfficialVersion() + "\";");
        pw.println("\t\t" + CSharpAccessModifier.Mod.PUBLIC +
                " static readonly string FULL_VERSION = \"" + version.getFullVersion() + "\";");
        pw.println("\t\t" + CSharpAccessModifier.Mod.PUBLIC +
                " static readonly string INTERNAL_VERSION = \"" + version.getInternalVersion() + "\";");
        pw.println("\t\t" + CSharpAccessModifier.Mod.PUBLIC +
                " static readonly string PROTOCOL_VERSION = \"" + protocolVersion + "\";");
        writeChanges(protocolChanges);
        pw.println("\t}");
        pw.println();
    }

    /**
     * An empty set gives a one-line empty array initializer; otherwise entries are separated by a
     * comma and newline with no trailing comma, e.g. {"a","b"} prints "a", then a new line with
     * "b", then the closing brace.
     */
    private void writeChanges(@NotNull Set<String> changes) {
        if (changes.isEmpty()) {
            pw.println("\t\t" + CSharpAccessModifier.Mod.PUBLIC +
                    " static readonly string[] PROTOCOL_CHANGES = { };");
        } else {
            pw.println("\t\t" + CSharpAccessModifier.Mod.PUBLIC +
                    " static readonly string[] PROTOCOL_CHANGES =");
            pw.println("\t\t{");
            boolean first = true;
            // Entries appear in the set's iteration order, which is sorted for the TreeSet from
            // getProtocolChanges and a single element on its marker path.
            for (String change: changes) {
                if (first) {
                    first = false;
                } else {
                    pw.println(",");
                }
                pw.printf("\t\t\t\"%s\"", change);
            }
            pw.println();
            pw.println("\t\t};");
        }
    }

    @NotNull
    private static String getProtocolVersion() {
        Version serverVersion = Version.getCurrentVersion();
        final String buildNumber = ProtocolVersion.buildNumber(serverVersion);
        final String majorMinor = ProtocolVersion.majorMinor(serverVersion);
        return ChangeIdService.isVersionSupported(buildNumber) ? buildNumber : majorMinor;
    }

    @NotNull
    private static Set<String> getProtocolChanges(@NotNull final String protocolVersion) {
        Set<String> serverChanges = new TreeSet<String>(RestoServiceLocator
                .get(DataReplicator.class).getCurrentModelChangeSet());
        final String expectedFileName = String.format("%s%s.xml", "/resto/api/v3/protocol/versions/", protocolVersion);
        Version serverVersion = Version.getCurrentVersion();
        Set<String> versionChanges = ChangeIdService.getChangeSetForVersion(protocolVersion);
        if (null == versionChanges) {
            // The doubled %% leaves a literal %tQ in the finished message, while the %d
            // placeholders take the server major and minor numbers.
            final String errorMessage = String.format(
                "APIv3 version description file for protocol version '%s' not found.%n" +
                "Server version: '%s', expected file in API.jar: %s%n" +
                "To generate the file:%n" +
                "1. Ensure field resto.todo.Version#LOCAL_VERSION_LONG set to %d.%d.0.0.%%tQ%n" +
                "2. Run ApiV3VersionFileGenerator tool%n" +
                "3. Commit the generated file",
                protocolVersion,
                serverVersion,
                expectedFileName,
                serverVersion.getMajor(),
                serverVersion.getMinor()
            );
            // With a zero build, generation stops with an exception; nonzero builds continue with
            // the marker below.
            if (serverVersion.getBuild() == 0) {
                throw RestoException.format(errorMessage);
            }
            
            /* Кидаем ошибку в лог и в параметрах протокола передаём то, что это НЕ версия протокола. */
            LOG.error.format(errorMessage);
            // This marker becomes the only PROTOCOL_CHANGES entry, so generated code receives a
            // value instead of a real change list.
            return Sets.newHashSet("$_API_V3_PROTOCOL_CORRUPTED_$");
        }
        serverChanges.removeAll(versionChanges);
        return serverChanges;
    }

    /**
     * The try sits inside the loop, so one class that cannot be converted is reported and skipped
     * without stopping the rest.
     */
    private void convertDataClasses() {

        for (Class<?> cls : classes) {
            try {
                if (isConvertibleDataClass(cls)) {
                    CSharpEntityConverterFactory converter =
                            CSharpEntityConverterFactory.createEntityConverter(cls, pw, errorsHolder, config);
                    converter.convertDataClass();
                    // Leaves a blank line between consecutive generated classes.
                    pw.println();
                }
            } catch (Exception e) {
                errorsHolder.appendError(String.format("Cannot convert data class %s", cls.getName()), e);
            }
        }
    }

    /**
     * Registers the canonical basic types first, each with its Java class name passed explicitly,
     * and then every convertible data class by its type alone.
     */
    private void writeEntitiesRegistry() {
        pw.println("    " + CSharpAccessModifier.Mod.PUBLIC + " class " + withModuleCode("EntitiesRegistry") +
                " : EntitiesRegistryBase");
        pw.println("    {");
        pw.println("        " + CSharpAccessModifier.Mod.PUBLIC + " static void RegisterClasses()");
        pw.println("        {");
        for (Class<?> cls : CSharpTypeConverter.getCanonicalBasicTypes()) {
            StringBuilder typeName = new StringBuilder(CSharpTypeConverter.getCSharpTypeDeclaration(cls));
            // Базовые типы регистрируются с явным указанием Java-имени класса.
            String className = cls.getName();
            // Generic basic types need open brackets to be valid inside typeof, e.g. a type with
            // two parameters becomes Name<,>.
            typeName.append(getBracketsForTypeParameters(cls));
            pw.printf("            AddType(typeof(%s), \"%s\");", typeName, className);
            pw.println();
        }
        for (Class<?> cls : classes) {
            if (isConvertibleDataClass(cls)) {
                // Abstract classes marked with ConverterGenerics are not registered at all.
                if (cls.isAnnotationPresent(ConverterGenerics.class)
                        && Modifier.isAbstract(cls.getModifiers())) {
                    // Skip abstract generic entity.
                    continue;
                }
                // Only classes marked with ConverterGenerics get open brackets; other classes are
                // registered by the plain converted name.
                StringBuilder typeName = new StringBuilder(
                        CSharpTypeConverter.convertToCSharp(cls, false).getSecondStrict());
                if (cls.isAnnotationPresent(ConverterGenerics.class)) {
                    typeName.append(getBracketsForTypeParameters(cls));
                }
                pw.printf("            AddType(typeof(%s));", typeName);
                pw.println();
            }
        }
        pw.println("        }");
        pw.println("    }");
    }

    /**
     * Генерит строку из запятых, соответствующую количеству параметризованных типов в классе,
     * заключенную в угл. скобки c#
     * <p>
     * Для дженериков c шаблоном типов генерится нечто вида:
     * <p>
     * <code>{@code <,>}</code>
     */
    @NotNull
    private static String getBracketsForTypeParameters(@NotNull Class<?> cls) {
        // Produces one comma fewer than the number of type parameters inside the brackets: 1
        // parameter gives "<>" and 3 give "<,,>" (the loop runs for i = 1 and 2), while 0 gives an
        // empty string.
        StringBuilder builder = new StringBuilder();
        final int parametersNum;
        // Для самого Class скобки не генерируются.
        if (cls == Class.class) {
            parametersNum = 0;
        } else {
            parametersNum = cls.getTypeParameters().length;
        }
        if (parametersNum > 0) {
            builder.append('<');
            for (int i = 1; i < parametersNum; i++) {
                builder.append(',');
            }
            builder.append('>');
        }
        return builder.toString();
    }

    /**
     * Basic types are excluded here even when TypesUtil accepts them; the registry lists the
     * canonical basic types through its own separate loop.
     */
    public static boolean isConvertibleDataClass(@NotNull Class<?> candidateClass) {
        return TypesUtil.isConvertibleDataClass(candidateClass) && !CSharpTypeConverter.isBasicType(candidateClass);
    }
}
