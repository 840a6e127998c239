/*
 * Generates a Spring XML bean file that records an APIv3 protocol version string and the sorted
 * change ids currently reported by the DataReplicator. main parses the command line, picks a
 * Version, installs a ClassConverter runtime context, then runs process inside a Spring service
 * locator so that writeFile can look up the DataReplicator. process derives the target path and
 * refuses to overwrite an existing version file unless forced. writeFile emits the XML, and
 * writeBatchOfChanges emits each region of change ids.
 */
package resto.tool.apiv3;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Supplier;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.Version;
import resto.api.v3.protocol.ChangeIdService;
import resto.api.v3.protocol.ProtocolVersion;
import resto.core.RestoServiceLocator;
import resto.core.SpringServiceLocator;
import resto.replication.DataReplicator;
import resto.server.RuntimeContext;
import resto.tool.args.CmdArguments;
import resto.tool.classconverter.ClassConverter;
import resto.utils.log4j.RestoLogger;

/**
 * API version file generator tool
 */
public class ApiV3VersionFileGenerator {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Tool's entry point
     */
    public static void main(String... args) {
        final Option buildOption = Option.builder("b").longOpt("build").required(false).hasArg(true).desc("build number in format X.X.XXXX.X, if not specified the current version is used").build();
        final Option forceOption = Option.builder("f").longOpt("force").required(false).hasArg(false).desc("override the file with protocol description if it is already exist").build();
        final CommandLine cmd = CmdArguments.parse(ApiV3VersionFileGenerator.class, args, buildOption, forceOption);
        final boolean forceOverride = CmdArguments.isOptionPresent(cmd, forceOption);
        final String build = CmdArguments.toStringOrEmpty(cmd, buildOption);
        // An absent or whitespace-only -b value arrives as an empty string and selects the running
        // version; otherwise the text is parsed as a long version description.
        final Version buildVersion = build.isEmpty() ? Version.getCurrentVersion() : Version.fromLongDescription(build);

        final ClassConverter.ClassConverterRuntimeContext runtimeContext = new ClassConverter.ClassConverterRuntimeContext();
        // Set before the service locator is constructed, so it is already in place while the
        // Spring contexts are loaded.
        RuntimeContext.setRuntimeContext(runtimeContext);
        try (final SpringServiceLocator serviceLocator = new SpringServiceLocator(new String[]{"/spring/classconverter.xml", "/spring/replication.xml"})) {
            RestoServiceLocator.runWithLocator(serviceLocator, () -> {
                try {
                    // The flag tells process whether to name the file by the full build number or
                    // only by major.minor; IOException is wrapped through RestoException.rethrow
                    // so it can leave the lambda.
                    process(buildVersion, !build.isEmpty(), forceOverride);
                } catch (IOException e) {
                    throw RestoException.rethrow(e);
                }
            });
        }
    }

    private static void process(@NotNull Version buildVersion, boolean isBuildSpecified, boolean isForceOverride) throws IOException {
        final List<Path> files = ChangeIdService.listVersionFiles();
        final String protocolVersion = isBuildSpecified ? ProtocolVersion.buildNumber(buildVersion) : ProtocolVersion.majorMinor(buildVersion);
        // The path is relative, so it resolves against the working directory; a protocol version
        // string of 3.1 gives API/src/resto/api/v3/protocol/versions/3.1.xml.
        final String targetFileName = String.format("API/src%s%s.xml", "/resto/api/v3/protocol/versions/", protocolVersion);
        // Existing version files are matched by comparing the target file name with each
        // listed file name; a match without -f aborts with a message pointing at that option.
        if (!isForceOverride && files.stream().anyMatch(path -> Paths.get(targetFileName).getFileName().toString().equals(path.getFileName().toString())))
            throw RestoException.format(
                "APIv3 version description file for protocol version '%s' already exists.%nFile: %s%n" +
                    "To rewrite the file run the tool with '-f' option.%n",
                protocolVersion, targetFileName);

        LOG.info.format("Generating APIv3 version description file for protocol version '%s'.%nFile: %s ...", protocolVersion, targetFileName);
        // Files.newBufferedWriter writes UTF-8, matching the declared XML encoding, and truncates
        // an existing file, which is how -f overwrites it.
        try (final PrintWriter writer = new PrintWriter(Files.newBufferedWriter(Paths.get(targetFileName)))) {
            writeFile(protocolVersion, writer);
        }
        LOG.info.format("APIv3 version description file for protocol version '%s' successfully generated.%nFile: %s", protocolVersion, targetFileName);
    }

    /**
     * Writes the whole document in one pass: the beans header, a String bean holding the protocol
     * version, then one util:set of change ids in two commented regions, adapters first and
     * processors second.
     */
    private static void writeFile(@NotNull String protocolVersion, @NotNull PrintWriter writer) {
        writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        writer.println("<!--suppress SpringFacetInspection -->");
        writer.println("<beans xmlns=\"http://www.springframework.org/schema/beans\"");
        writer.println("       xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
        writer.println("       xmlns:util=\"http://www.springframework.org/schema/util\"");
        writer.println("       xsi:schemaLocation=\"http://www.springframework.org/schema/beans");
        writer.println("            http://www.springframework.org/schema/beans/spring-beans-4.0.xsd");
        writer.println("            http://www.springframework.org/schema/util");
        writer.println("            http://www.springframework.org/schema/util/spring-util.xsd\">");
        writer.println();

        writer.println("    <bean id=\"protocol-version\" class=\"java.lang.String\">");
        writer.printf("        <constructor-arg value=\"%s\"/>%n", protocolVersion);
        writer.println("    </bean>");

        writer.println("    <util:set id=\"protocol-changes\" value-type=\"java.lang.String\">");
        // Resolved through RestoServiceLocator, so this works only while running inside
        // runWithLocator as set up in main.
        final DataReplicator dataReplicator = RestoServiceLocator.get(DataReplicator.class);
        writeBatchOfChanges(dataReplicator::getCurrentModelAdaptersChangeIds, "Model adapters' change Ids", writer);
        writeBatchOfChanges(dataReplicator::getCurrentModelProcessorsChangeIds, "Model replication processors' change Ids", writer);
        writer.println("    </util:set>");
        writer.println("</beans>");
        writer.close();
    }

    private static void writeBatchOfChanges(@NotNull Supplier<Set<String>> serverChangesSupplier, @NotNull String region, @NotNull PrintWriter writer) {
        // Copying into a TreeSet sorts the ids in natural String order, so the same ids always
        // produce an identical file whatever order the supplier's set iterates in.
        final Set<String> serverChangeSet = new TreeSet<>(serverChangesSupplier.get());
        // The region markers bracket the values; an empty set still writes both markers with
        // nothing between them.
        writer.printf("        <!--region %s-->%n", region);
        for (String changeId: serverChangeSet) {
            writer.printf("        <value>%s</value>%n", changeId);
        }
        writer.printf("        <!--endregion %s-->%n", region);
    }
}
