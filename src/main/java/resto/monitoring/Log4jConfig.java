/*
 * Lets an operator change log4j logger levels at runtime and read the active log4j configuration
 * as lines of text through JMX.
 */
package resto.monitoring;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.config.PropertyPrinter;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(description = "Managing of log4j loggers")
public class Log4jConfig {
    private static final String LINE_SEPARATOR = System.lineSeparator();

    @ManagedOperation(description = "Set log level to logger")
    @ManagedOperationParameters({
            @ManagedOperationParameter(name = "category", description = "name of logger (logger category)"),
            @ManagedOperationParameter(name = "level", description = "level (ERROR, INFO, WARN, DEBUG, TRACE, ALL)")
    })
    public void setLogger(String category, String level) {
        // getLogger creates the category if it does not exist yet, and Level.toLevel falls back to
        // DEBUG for a name it does not recognise, so a misspelled level silently sets DEBUG.
        LogManager.getLogger(category).setLevel(Level.toLevel(level));
    }

    @ManagedAttribute
    public String[] getLog4jProperties() {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);

        // PropertyPrinter writes the configuration to printWriter when constructed.
        new PropertyPrinter(printWriter);
        printWriter.flush();

        // Splitting on the platform line separator matches what PrintWriter writes between lines,
        // and split drops the trailing empty entry after the last line.
        return writer.toString().split(LINE_SEPARATOR);
    }
}
