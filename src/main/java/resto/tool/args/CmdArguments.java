/*
 * Wraps Apache Commons CLI for the tools' main methods: parse builds an Options set from the given
 * Option objects and parses the arguments, and the other helpers read a parsed option back as a
 * flag, File, Path, list of Paths, Integer or String. Values are tested with Spring's
 * StringUtils.hasText, so null, empty and whitespace-only values count as absent. In that case the
 * plain helpers return null or an empty string, while the Strict variants throw RestoException.
 */
package resto.tool.args;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.RestoException;
import resto.utils.log4j.RestoLogger;

/**
 * Command line arguments utility
 */
public class CmdArguments {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Parse arguments and returns {@link CommandLine} object which contains parsed data
     * @param classWithMainMethod class from which the main method is called
     * @param args args from the main method
     * @param options supported options
     * @return {@link CommandLine} object
     */
    @NotNull
    public static CommandLine parse(@NotNull Class<?> classWithMainMethod, @NotNull String[] args, Option... options) {
        // The class's simple name serves as the program name both in the debug log and in the
        // usage text.
        final String programName = classWithMainMethod.getSimpleName();
        LOG.debug.format("%s run with options: %s", programName, String.join(" ", args));
        final Options optionsContainer = new Options();
        for (Option option: options) {
            optionsContainer.addOption(option);
        }
        final CommandLineParser parser = new DefaultParser();
        final CommandLine commandLine;
        try {
            // Any parse failure, such as an unrecognized option or a missing argument for an
            // option that takes one, lands in the catch below.
            commandLine = parser.parse(optionsContainer, args);
        }
        catch (Exception e) {
            // The error is logged first. Then a usage listing is built from the same Options, at
            // the formatter's default width, with two-space left and description padding and no
            // header or footer. It is rendered into a string and logged at info before the
            // exception is rethrown.
            LOG.error(e.getMessage(), e);
            final StringWriter stringWriter = new StringWriter();
            try (PrintWriter pw = new PrintWriter(stringWriter)) {
                final HelpFormatter helpFormatter = new HelpFormatter();
                final int width = helpFormatter.getWidth();
                helpFormatter.printHelp(pw, width, programName,
                                        null, optionsContainer,
                                        2, 2,
                                        null);
                LOG.info(stringWriter.toString());
            }
            throw RestoException.rethrow(e);
        }
        return commandLine;
    }

    /**
     * Checks if given option present in command line
     * @param cmd command line
     * @param option option to check
     * @return true if option present in command line, otherwise false
     */
    public static boolean isOptionPresent(@NotNull CommandLine cmd, @NotNull Option option) {
        // Searches only the options actually parsed from the arguments, compared with
        // Option.equals, so an option that was declared but not given yields false.
        return Arrays.asList(cmd.getOptions()).contains(option);
    }

    /**
     * Returns {@link Path} instance by given option value
     * @param cmd command line
     * @param option option which specifies path
     * @return {@link Path} instance
     * @throws RestoException if no file path specified
     */
    @NotNull
    public static Path toPathStrict(@NotNull CommandLine cmd, @NotNull Option option) {
        // Delegates to toFileStrict, so a blank value raises the same RestoException naming the
        // long option.
        return toFileStrict(cmd, option).toPath();
    }

    /**
     * Returns {@link Path} instance by given option value
     * @param cmd command line
     * @param option option which specifies path
     * @return {@link Path} instance or null if the value is not specified
     */
    @Nullable
    public static Path toPath(@NotNull CommandLine cmd, @NotNull Option option) {
        final File file = toFile(cmd, option);
        return file == null ? null : file.toPath();
    }

    /**
     * Returns {@link File} instance by given option value
     * @param cmd command line
     * @param option option which specifies path
     * @return {@link File} instance
     * @throws RestoException if no file path specified
     */
    @NotNull
    public static File toFileStrict(@NotNull CommandLine cmd, @NotNull Option option) {
        final String optionValue = cmd.getOptionValue(option);
        // hasText is false for null, for an empty string and for whitespace only, so a value of "
        // " is reported as an empty path instead of producing a File for it.
        if (!StringUtils.hasText(optionValue))
            throw RestoException.format("Empty file path specified: %s=%s", option.getLongOpt(), optionValue);
        return new File(optionValue);
    }

    /**
     * Returns {@link File} instance by given option value
     * @param cmd command line
     * @param option option which specifies path
     * @return {@link File} instance or null if no file path specified
     */
    @Nullable
    public static File toFile(@NotNull CommandLine cmd, @NotNull Option option) {
        final String optionValue = cmd.getOptionValue(option);
        return StringUtils.hasText(optionValue) ? new File(optionValue) : null;
    }

    /**
     * Returns list of {@link Path} instances by given option value
     * @param cmd command line
     * @param option option which specifies paths list
     * @param separator paths separator
     * @return list of {@link Path} instances
     * @throws RestoException if no file paths specified
     */
    @NotNull
    public static List<Path> toPathListStrict(@NotNull CommandLine cmd, @NotNull Option option, @NotNull String separator) {
        final String optionValue = cmd.getOptionValue(option);
        if (!StringUtils.hasText(optionValue))
            throw RestoException.format("Empty list of file paths specified: %s=%s", option.getLongOpt(), optionValue);
        // The value is already known to have text, so toPathList cannot return null here;
        // requireNonNull only asserts that.
        return Objects.requireNonNull(toPathList(cmd, option, separator));
    }

    /**
     * Returns list of {@link Path} instances by given option value
     * @param cmd command line
     * @param option option which specifies paths list
     * @param separator paths separator
     * @return list of {@link Path} instances or null if no paths specified
     */
    @Nullable
    public static List<Path> toPathList(@NotNull CommandLine cmd, @NotNull Option option, @NotNull String separator) {
        final String optionValue = cmd.getOptionValue(option);
        // String.split treats separator as a regular expression and drops trailing empty strings,
        // so a value of a;b; split on ; gives paths a and b. Separators that are regex
        // metacharacters, such as . or |, must be passed escaped.
        return StringUtils.hasText(optionValue)
                ? Arrays.stream(optionValue.split(separator)).map(pathText -> Paths.get(pathText)).collect(Collectors.toList())
                : null;
    }

    /**
     * Returns integer value by given option value
     * @param cmd command line
     * @param option option which specifies integer value
     * @return integer value or null if integer value is not specified (or is empty string)
     */
    @Nullable
    public static Integer toInteger(@NotNull CommandLine cmd, @NotNull Option option) {
        final String optionValue = cmd.getOptionValue(option);
        // A non-blank value that is not a plain decimal int makes Integer.parseInt throw
        // NumberFormatException; whitespace is not trimmed, so " 5" also throws.
        return StringUtils.hasText(optionValue) ? Integer.parseInt(optionValue) : null;
    }

    /**
     * Returns string value by given option value
     * @param cmd command line
     * @param option option
     * @return string value or emptyString if no value is specified
     */
    @NotNull
    public static String toStringOrEmpty(@NotNull CommandLine cmd, @NotNull Option option) {
        final String optionValue = cmd.getOptionValue(option);
        // Never returns null: a whitespace-only value also yields the empty string, while a value
        // with text is returned untrimmed.
        return StringUtils.hasText(optionValue) ? optionValue : "";
    }
}
