/*
 * The command-line tool ModelXmlWriter: writes the model of the registered classes as XML to the file named, or
 * only the sorted class names with --dumpClassNames.
 */
package resto.model;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import resto.RpcXml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModelXmlWriterTest {

    @Test
    void writesClassModel() throws Exception {
        // Each run writes into a new temporary directory. The exit code must be 0, and
        // RpcXml.output(dir) is shown if it is not.
        final File dir = Files.createTempDirectory("model-tool").toFile();
        assertEquals(0, RpcXml.runMain(dir, ModelXmlWriter.class, "model.xml"), RpcXml.output(dir));
        final String model = new String(Files.readAllBytes(new File(dir, "model.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(model.startsWith("<?xml"), model.substring(0, Math.min(200, model.length())));
        // Accepts either the qualified class name or the quoted short name in the written model.
        assertTrue(model.contains("resto.front.User") || model.contains("\"User\""), model.substring(0, Math.min(2000, model.length())));

        // The second run writes only class names, so it is enough that at least one line ends with
        // User.
        assertEquals(0, RpcXml.runMain(dir, ModelXmlWriter.class, "names.txt", "--dumpClassNames"), RpcXml.output(dir));
        final String names = new String(Files.readAllBytes(new File(dir, "names.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(names.lines().anyMatch(line -> line.trim().endsWith("User")), names.substring(0, Math.min(2000, names.length())));
    }
}
