/*
 * The command-line tool ClassConverter: turns the data classes and the remote services found in the class
 * directories given into C# files in the output directory.
 */
package resto.tool.classconverter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import resto.RpcXml;
import resto.net.proxy.HttpReverseTunnelProxyService;
import resto.net.proxy.dto.ProxiedRequestDto;
import resto.net.proxy.dto.ProxiedResponseDto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The test builds a module tree in a temporary directory, runs the tool on it, and checks the C#
 * files it writes.
 */
class ClassConverterTest {

    @Test
    void convertsDataClassesToCSharp() throws Exception {
        final File dir = Files.createTempDirectory("class-converter").toFile();
        // a module's layout: its classes in build/classes, its sources (read for the javadoc) in src
        final Path classes = dir.toPath().resolve("module/build/classes");
        final Path sources = dir.toPath().resolve("module/src");
        // One root serves all three classes, so they must be compiled into the same directory as
        // ProxiedRequestDto.
        final Path classesRoot = Paths.get(ProxiedRequestDto.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        for (Class<?> cls : new Class<?>[]{ProxiedRequestDto.class, ProxiedResponseDto.class,
                HttpReverseTunnelProxyService.class}) {
            // A class name becomes a relative path here, e.g.
            // resto.net.proxy.dto.ProxiedRequestDto becomes
            // resto/net/proxy/dto/ProxiedRequestDto.class.
            final String classFile = cls.getName().replace('.', '/') + ".class";
            Files.createDirectories(classes.resolve(classFile).getParent());
            Files.copy(classesRoot.resolve(classFile), classes.resolve(classFile));
            final String sourceFile = cls.getName().replace('.', '/') + ".java";
            Files.createDirectories(sources.resolve(sourceFile).getParent());
            // The source path is relative to the process working directory, so the test needs to
            // run from the project root.
            Files.copy(Paths.get("src/main/java").resolve(sourceFile), sources.resolve(sourceFile));
        }
        final File output = new File(dir, "cs");

        // Only the class directory and the output directory are passed. A non-zero exit fails the
        // test, and the tool's captured output becomes the failure message.
        assertEquals(0, RpcXml.runMain(dir, ClassConverter.class, "-cos", output.getPath(), "-cd", classes.toString(),
                "-mc", "test"), RpcXml.output(dir));
        // The data classes end up together in RestoEntities.cs.
        final String entities = new String(Files.readAllBytes(new File(output, "RestoEntities.cs").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(entities.contains("public partial class ProxiedRequestDto"), entities);
        assertTrue(entities.contains("public partial class ProxiedResponseDto"), entities);
        // Each remote method is written into RestoServices.cs as a RemoteMethodCaller built from
        // the service name and the method name.
        final String services = new String(Files.readAllBytes(new File(output, "RestoServices.cs").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(services.contains("new RemoteMethodCaller(\"httpReverseTunnelProxyService\", \"waitHttpRequest\")"),
                services);
    }
}
