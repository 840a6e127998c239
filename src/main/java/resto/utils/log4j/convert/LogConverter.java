/*
 * Converts log files into newline-delimited JSON. convertFile hands each entry from
 * LoggingUtils.processLogFileContent to a callback, which opens an .ndjson file beside the input
 * and lets the subclass's convertReader stream records into it. Subclasses build records with
 * addPropertyByPath, which turns dotted keys into nested objects. They can write a failure record
 * with tryAddToOutputOrSuppressed and classify lines with isMatchesAny.
 */
package resto.utils.log4j.convert;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.utils.log4j.LoggingUtils;
import resto.utils.log4j.RestoLogger;

public abstract class LogConverter {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    protected static final String LOG_TIMEZONE = "+03:00";

    protected LogConverter() {
    }

    @NotNull
    public List<File> convertFile(@NotNull final File inputFilePath) throws IOException {
        return LoggingUtils.processLogFileContent(inputFilePath, (reader, inputFile, entryFile) -> {
            // The output goes in the input file's parent directory and takes the entry's name plus
            // ".ndjson", so an entry named app.log becomes app.log.ndjson; FileOutputStream
            // replaces any existing file with that name.
            final File outputFile = new File(
                    inputFile.getParentFile(),
                    entryFile.getName() + ".ndjson");

            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Converting file %s/%s", inputFile, entryFile.getName()));
            }

            // The writer uses the platform default charset, and try-with-resources flushes and
            // closes it before the path is returned, even when convertReader throws.
            try (Writer output = new OutputStreamWriter(new FileOutputStream(outputFile))) {
                convertReader(reader, output, inputFile, entryFile);

                return outputFile;
            }
        });
    }

    /**
     * Implementations read lines from reader and write NDJSON records to output; output is opened
     * and closed by convertFile.
     */
    public abstract void convertReader(
            @NotNull LineNumberReader reader,
            @NotNull Writer output,
            @NotNull File inputFile,
            @NotNull File entryFile) throws IOException;

    /**
     * Null or empty values are skipped, so the key is never created. A dotted key walks or creates
     * intermediate objects: "log.exception.message" with value "x" yields
     * {"log":{"exception":{"message":"x"}}}, and a later "log.level" call reuses that same "log"
     * object.
     */
    protected void addPropertyByPath(
            @NotNull JsonObject jsonObject,
            @NotNull String keyname,
            @Nullable String value) {
        if (value == null || value.isEmpty()) {
            return;
        }

        if (keyname.contains(".")) {
            final String[] path = keyname.split("\\.");
            JsonObject node = jsonObject;

            for (int index = 0; index < path.length - 1; index++) {
                JsonObject child = node.getAsJsonObject(path[index]);

                if (child == null) {
                    child = new JsonObject();
                    node.add(path[index], child);
                }

                node = child;
            }

            node.addProperty(path[path.length - 1], value);
        } else {
            jsonObject.addProperty(keyname, value);
        }
    }

    /**
     * Writes one NDJSON record for a failure and never throws: if building or writing the record
     * fails, the IOException or RuntimeException is attached to throwable as a suppressed
     * exception, so the caller still has it. A null date omits log.date, and log.logger is always
     * "LogConverter".
     */
    protected void tryAddToOutputOrSuppressed(@NotNull final String level,
                                              @Nullable final String date,
                                              @NotNull final String message,
                                              @NotNull final Throwable throwable,
                                              @NotNull final Writer output) {
        try {
            JsonObject jsonObject = new JsonObject();

            addPropertyByPath(jsonObject, "log.date", date);
            addPropertyByPath(jsonObject, "log.level", level);
            addPropertyByPath(jsonObject, "log.logger", LogConverter.class.getSimpleName());
            addPropertyByPath(jsonObject, "log.message", message);

            String messageWithCauses = RestoException.getAllCausesMessage("\n", throwable);
            String stackTrace = RestoException.formatStacktraceLog("\n", throwable);

            addPropertyByPath(jsonObject, "log.exception.message", throwable.getLocalizedMessage());
            addPropertyByPath(jsonObject, "log.exception.messageWithCauses", messageWithCauses);
            addPropertyByPath(jsonObject, "log.exception.stacktrace", stackTrace);

            output.write(jsonObject.toString());
            output.write(System.lineSeparator());
        } catch (IOException | RuntimeException e) {
            throwable.addSuppressed(e);
        }
    }

    /**
     * True when any pattern matches the whole line, since matches() anchors both ends; with no
     * patterns it returns false.
     */
    protected boolean isMatchesAny(@NotNull final String line, Pattern... patterns) {
        for (Pattern pattern : patterns) {
            if (pattern.matcher(line).matches()) {
                return true;
            }
        }

        return false;
    }
}
