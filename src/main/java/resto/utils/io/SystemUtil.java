/*
 * Runs external programs and captures their output, and picks between Windows and Linux code at
 * run time. Both public exec methods delegate to the private exec, which differs only in whether
 * text on stderr is fatal. exec closes the child's stdin at once, reads stdout and then stderr to
 * the end in one fixed charset, and only then waits for the exit code. callOsSpecific reads the
 * os.name property and calls one of the two callables; when the family is unknown, it tries the
 * Windows callable and then the Linux one, and returns the first result that succeeds.
 */
package resto.utils.io;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.utils.log4j.RestoLogger;

public class SystemUtil {
    
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * The single charset used to decode both stdout and stderr of every child process.
     */
    private static final Charset TERMINAL_CHARSET = System.getProperty("os.name").startsWith("Windows")
            ? Charset.forName("CP866") : Charset.defaultCharset();
    
    /**
     * Выполняет внешнюю программу, указанную в аргументах. Если процесс завершился 
     * с ненулевым кодом или вывел что-то в stderr, выбрасывается исключение. 
     * 
     * @param args 
     *        программа и ее аргументы
     * @return вывод stdout процесса
     */
    @NotNull
    public static String execStrict(String... args) {
        // Passing false makes any stderr output fail the call, even when the exit code is 0.
        return exec(false, args);
    }
    
    /**
     * Выполняет внешнюю программу, указанную в аргументах. Если процесс завершился 
     * успешно, но в stderr падали данные, генерируется только warning. 
     * Если процесс завершился с ненулевым кодом, генерируется исключение. 
     * 
     * @param args 
     *      программа и ее аргументы
     * @return вывод stdout процесса
     */
    @NotNull
    public static String execIgnoreStrErr(String... args) {
        // Passing true means that stderr text combined with exit code 0 only produces a warning
        // and the output is still returned.
        return exec(true, args);
    }
    
    @NotNull
    private static String exec(boolean ignoreStderr, String... args) {
        String output;
        try {
            // The guard skips joining the arguments into a string when debug logging is off.
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("exec args: %s", String.join(" ", args)));
            }
            // The array form runs args[0] directly with the remaining elements as its arguments,
            // so no shell parsing or quoting is applied.
            Process process = Runtime.getRuntime().exec(args);
            // Closing stdin immediately means a child that reads its input sees end of stream
            // instead of waiting forever.
            process.getOutputStream().close();
            // Stderr is read on a separate thread while stdout is read here, and the exit
            // code is taken only after both streams are drained.
            FutureTask<String> errorTask = new FutureTask<>(
                    () -> IOUtils.toString(process.getErrorStream(), TERMINAL_CHARSET.name()));
            new Thread(errorTask).start();
            output = IOUtils.toString(process.getInputStream(), TERMINAL_CHARSET.name());
            String errorValue = errorTask.get();
            int exitValue = process.waitFor();
            
            // Exit code 3 always throws. Exit code 0 with stderr text throws in strict mode and
            // falls to the warning branch when stderr is ignored. Exit code 0 with empty stderr
            // returns the output. The exception message carries both stderr and stdout.
            if (exitValue != 0 || (!ignoreStderr && !errorValue.isEmpty()) ) {
                throw RestoException.format("Command execution failed (exit code %d): %s%nOutput:%n%s", 
                        exitValue, errorValue, output);
            } else if (ignoreStderr && !errorValue.isEmpty()) {
                LOG.warn(String.format("Command execution completed with warning (exit code %d): %s%nOutput: %s", 
                        exitValue, errorValue, output));
            }
        } catch (InterruptedException | IOException | ExecutionException e) {
            // Failure to start the process, read errors and interruption while waiting all reach
            // the caller as an unchecked exception.
            throw new RuntimeException(e);
        }
        return output;
    }
    
    /**
     * Выполняет код в зависимости от OS, на которой выполняется.
     * Windows-specific код выполняется, если запущено на OS семейства Windows и задан. 
     * Linux-specific код выполняется, если запущено на OS Linux и задан.
     * Если OS определить не удалось, пытается выполнить оба варианта кода (если заданы),
     * в надежде, возможно, какой-то сработает.
     * Если выполняется один код, исключение из него передается вызывающему коду напрямую.
     * Иначе исключения с обоих вариантов кода сливаются в suppressed исключения 
     * {@link RestoException} и генерируется это исключение.
     * 
     * @param <T>
     *        тип значения, возвращаемого закодом
     * @param windowsSpecificCode
     *        код, специфичный для OS Windows. Если <code>null</code>, код не выполняется
     * @param linuxSpecificCode
     *        код, специфичный для OS Linux. Если <code>null</code>, код не выполняется
     * @return результат выбранного кода
     * @throws RestoException
     *         Если произошло исключение при вызове кода 
     */
    @Nullable
    public static <T> T callOsSpecific(@Nullable Callable<T> windowsSpecificCode, 
            @Nullable Callable<T> linuxSpecificCode) throws RestoException {
        // Only the prefix is matched, so any os.name that begins with Windows or Linux selects
        // that branch.
        String osName = System.getProperty("os.name"); 
        if (osName.startsWith("Windows")) {
            try {
                // A null callable for the detected OS gives a null result; the other callable is
                // never tried.
                return windowsSpecificCode == null ? null : windowsSpecificCode.call();
            } catch (Exception e) {
                // Whatever the callable throws is handed to RestoException.rethrow, and the result
                // of that call is thrown.
                throw RestoException.rethrow(e);
            }
            
        } else if (osName.startsWith("Linux")) {
            try {
                return linuxSpecificCode == null ? null : linuxSpecificCode.call();
            } catch (Exception e) {
                throw RestoException.rethrow(e);
            }
            
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Cannot determine OS family (os.name = '%s'). Trying all possible implementations",
                        osName)); 
            }
            // Failures from both attempts are gathered here so that the final exception can carry
            // all of them.
            List<Exception> suppressed = new ArrayList<>();
            if (windowsSpecificCode != null) {
                try {
                    // Windows code is tried first; if it succeeds, its result is returned and the
                    // Linux code never runs.
                    return windowsSpecificCode.call();
                } catch (Exception e) {
                    suppressed.add(e);
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("While executing windows-specific code: " + e);
                    }
                }
            }
            if (linuxSpecificCode != null) {
                try {
                    return linuxSpecificCode.call();
                } catch (Exception e) {
                    suppressed.add(e);
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("While executing linux-specific code: " + e);
                    }
                }
            }
            // This is reached when every non-null callable threw, or when both were null. In the
            // both-null case, the exception carries no suppressed causes.
            RestoException e = RestoException.format("Failed to execute platform-specific code");
            suppressed.stream().forEach(e::addSuppressed);
            throw e;
        }
        
    }

}
