/*
 * The command-line tool resto.Version: prints the running version in the form asked, or the usage and exit code
 * 255 without a known form.
 */
package resto;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VersionTest {

    @Test
    void printsVersionOrUsage() throws Exception {
        final File dir = Files.createTempDirectory("version-tool").toFile();
        assertEquals(0, RpcXml.runMain(dir, Version.class, "full"));
        // the version is the last line; log lines may come before it
        final String[] lines = RpcXml.output(dir).trim().split("\\R");
        assertEquals(Version.getCurrentVersion().getFullVersion(), lines[lines.length - 1]);

        assertEquals(255, RpcXml.runMain(dir, Version.class, "unknown"));
        assertTrue(RpcXml.output(dir).contains("Use one of the options: full, long, short"), RpcXml.output(dir));
    }
}
