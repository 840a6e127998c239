/*
 * The command-line tool ApiV3VersionFileGenerator: writes the Spring XML file of an APIv3 protocol version (the
 * version and the change ids of the replication model) under API/src/resto/api/v3/protocol/versions; for the
 * current version (rewritten with -f) it writes the file the server ships.
 */
package resto.tool.apiv3;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import resto.RpcXml;
import resto.Version;
import resto.api.v3.protocol.ChangeIdService;
import resto.api.v3.protocol.ProtocolVersion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ApiV3VersionFileGeneratorTest {

    @Test
    void writesVersionFiles() throws Exception {
        final File dir = Files.createTempDirectory("apiv3-tool").toFile();
        final File versions = new File(dir, "API/src/resto/api/v3/protocol/versions");
        Files.createDirectories(versions.toPath());

        assertEquals(0, RpcXml.runMain(dir, ApiV3VersionFileGenerator.class, "-b", "9.8.7654.3"), RpcXml.output(dir));
        final File file = new File(versions, "9.8.7654.3.xml");
        assertTrue(file.isFile(), RpcXml.output(dir));
        final String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(xml.contains("<constructor-arg value=\"9.8.7654.3\"/>"), xml);
        assertTrue(xml.contains("<util:set id=\"protocol-changes\""), xml);
        assertTrue(xml.contains("<value>"), xml);

        assertEquals(0, RpcXml.runMain(dir, ApiV3VersionFileGenerator.class, "-f"), RpcXml.output(dir));
        final String name = ProtocolVersion.majorMinor(Version.getCurrentVersion()) + ".xml";
        try (InputStream shipped = getClass().getResourceAsStream(ChangeIdService.VERSIONS_PACKAGE + name)) {
            assertEquals(new String(shipped.readAllBytes(), StandardCharsets.UTF_8),
                    new String(Files.readAllBytes(new File(versions, name).toPath()), StandardCharsets.UTF_8));
        }
    }
}
