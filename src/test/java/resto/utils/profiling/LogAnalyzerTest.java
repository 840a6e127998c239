/*
 * The command-line tool LogAnalyzer: reads the log files given and writes the service call and SQL statistics
 * to methods.csv and sql.csv in the working directory.
 */
package resto.utils.profiling;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import resto.RpcXml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs LogAnalyzer as a main program in a temporary directory against a four-line log, then checks
 * the two CSV files it leaves there. methods.csv must have a line keyed by the service method
 * name, and sql.csv a line keyed by the table name. The line with nothing to count only has to be
 * passed over without failing the run.
 */
class LogAnalyzerTest {

    @Test
    void writesCallAndSqlStatistics() throws Exception {
        final File dir = Files.createTempDirectory("log-analyzer").toFile();
        final File log = new File(dir, "full.log");
        // Two calls of one method (12.5 ms and 7.5 ms) and one select on p1_customers give the
        // analyzer something to count for each file.
        Files.write(log.toPath(), List.of(
                "2024-01-01 10:00:00,000 DEBUG Service method UsersService.generatePinCode call process time: 12.5ms, db: 1ms",
                "2024-01-01 10:00:01,000 DEBUG Service method UsersService.generatePinCode call process time: 7.5ms, db: 1ms",
                "2024-01-01 10:00:02,000 DEBUG select id, name from p1_customers where id=?",
                "2024-01-01 10:00:03,000 DEBUG nothing to count here"), StandardCharsets.UTF_8);

        // The run must exit with 0; the captured output in the directory serves as the failure
        // message.
        assertEquals(0, RpcXml.runMain(dir, LogAnalyzer.class, log.getAbsolutePath()), RpcXml.output(dir));
        final String methods = new String(Files.readAllBytes(new File(dir, "methods.csv").toPath()), StandardCharsets.UTF_8);
        assertTrue(methods.lines().anyMatch(line -> line.startsWith("UsersService.generatePinCode;")), methods);
        final String sql = new String(Files.readAllBytes(new File(dir, "sql.csv").toPath()), StandardCharsets.UTF_8);
        assertTrue(sql.lines().anyMatch(line -> line.startsWith("p1_customers;")), sql);
    }
}
