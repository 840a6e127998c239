/*
 * Exchanges messages as files in a service directory that is looked up on every call. Sending
 * marshals a message into a .tmp file and then moves it to its final name. Receiving lists files
 * whose names match a regex, unmarshals each one, hands it to a MessageHandler, and moves it into
 * the processed subdirectory, or into errors with a stack-trace file. getFilesPath creates
 * subdirectories on demand. runSynchronized provides one reentrant lock for callers that must
 * serialize work on the directory; the other methods do not take it.
 */
package resto.edi.transfer;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.FilenameFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import javax.xml.bind.DataBindingException;

import org.apache.commons.io.filefilter.RegexFileFilter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.utils.log4j.RestoLogger;

/**
 * Базовая имплементация {@link MessageService}, работающая с xml-файлами.
 */
@SuppressWarnings("Duplicates")
public abstract class AbstractFileMessageService<TSendMessage, TReceiveMessage> implements
    MessageService<Path, TSendMessage, TReceiveMessage>
{

    private static final RestoLogger LOG = RestoLogger.getLogger();
    public static final String PROCESSED_MESSAGES_PATH = "processed";
    public static final String ERRORS_MESSAGES_PATH = "errors";
    public static final String SENT_MESSAGES_PATH = "sent";
    public static final String DOWNLOADING_MESSAGES_EXTENSIONS = "downloading";
    /** Время в миллисекундах, после которого выводится WARNING о том,
     * что директория данных все еще заблокирована. */
    public static final int DIRECTORY_LOCK_WARNING_TIMEOUT_MILLIS = 60000;
    /**
     * Read on every getFilesPath call, so a changed directory setting takes effect without
     * rebuilding the service.
     */
    @NotNull
    private final Supplier<String> serviceDirectoryGetter;
    @NotNull
    private final Function<TSendMessage, String> fileNameFunction;
    @NotNull
    private final BiConsumer<TSendMessage, OutputStream> marshaller;
    @NotNull
    private final BiFunction<InputStream, Class<TReceiveMessage>, TReceiveMessage> unmarshaller;
    private final Lock directoryLock = new ReentrantLock();

    protected AbstractFileMessageService(
        @NotNull Function<TSendMessage, String> fileNameFunction,
        @NotNull Supplier<String> serviceDirectoryGetter,
        @NotNull BiConsumer<TSendMessage, OutputStream> marshaller,
        @NotNull BiFunction<InputStream, Class<TReceiveMessage>, TReceiveMessage> unmarshaller)
    {
        this.serviceDirectoryGetter = serviceDirectoryGetter;
        this.fileNameFunction = fileNameFunction;
        this.marshaller = marshaller;
        this.unmarshaller = unmarshaller;
    }

    /**
     * Запускает указанную операцию в блокировке для операций с директорией данных.
     * <p>
     *     Внутренняя реализация использует {@link ReentrantLock}, который разрешает вхождение несколько раз одним потоком.
     * </p>
     * @param runnable Операция, которая будет выполнена с блокировкой.
     */
    public void runSynchronized(final Runnable runnable)
    {
        try
        {
            long saveWaitStartTime = System.currentTimeMillis();
            // Fast path: an uncontended lock, or one this thread already holds, is taken without
            // waiting or logging.
            if (!directoryLock.tryLock())
            {
                if (LOG.isDebugEnabled()) LOG.debug(String.format("Data directory is locked, waiting %d ms...", DIRECTORY_LOCK_WARNING_TIMEOUT_MILLIS));
                // Waits up to DIRECTORY_LOCK_WARNING_TIMEOUT_MILLIS (60000 ms), then warns and
                // blocks with no limit. Only this timed wait can be interrupted, and it is
                // rethrown before the lock is held, so nothing needs releasing in that case.
                if (!directoryLock.tryLock(DIRECTORY_LOCK_WARNING_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS))
                {
                    LOG.warn.format("Data directory is still locked, waiting indefinitely...");
                    directoryLock.lock();
                } // if
                if (LOG.isDebugEnabled()) LOG.debug(String.format("Data directory lock acquired in %d ms", System.currentTimeMillis() - saveWaitStartTime));
            } // if
            try
            {
                // Every path above reaches this point holding the lock, so the finally releases
                // exactly the hold taken here.
                runnable.run();
            } finally
            {
                directoryLock.unlock();
            } // try
        } catch (InterruptedException e)
        {
            // Не преиждидаем такого быть.
            throw RestoException.rethrow(e);
        } // try
    }

    @Override
    public Path saveMessage(@Nullable String subPath, @NotNull TSendMessage message) throws IOException
    {
        // Example: with service directory /edi, subPath sent and file name a.xml, the result is
        // /edi/sent/a.xml, and the data is first written to /edi/sent/a.xml.tmp.
        String messagePath = String.format("%s%s%s", getFilesPath(subPath), File.separator, fileNameFunction.apply(message));
        Path messageResultPath = Paths.get(messagePath);
        String messagePathTemporal = messagePath + ".tmp";
        Path messageTemporalPath = Paths.get(messagePathTemporal);
        try (OutputStream os = new FileOutputStream(messagePathTemporal)) {
            marshaller.accept(message, os);
            // Closed explicitly so all bytes are written before the move; the automatic close from
            // try-with-resources then acts on a stream that is already closed.
            os.close();
            // The final name only appears once the content is fully written, and a resend with the
            // same name overwrites the earlier file.
            Files.move(messageTemporalPath, messageResultPath, StandardCopyOption.REPLACE_EXISTING);
        } finally
        {
            try
            {
                // After a successful move the temporary file is gone, so a delete happens only
                // when marshalling or the move failed. A failed delete is only logged, so the
                // original exception still propagates.
                if (Files.deleteIfExists(messageTemporalPath))
                    LOG.info(String.format("Partially saved file was deleted: %s", messageTemporalPath.toFile().getAbsolutePath()));
            } catch (IOException ex)
            {
                LOG.warn.format(ex, "Failed to delete partially saved file: %s", messageTemporalPath.toFile().getAbsolutePath());
            } // try
        } // try
        return messageResultPath;
    } // saveMessage(...)

    @NotNull
    protected List<File> getAllFiles(@Nullable String subPath, @NotNull Pattern filesPattern)
    {
        // The pattern is matched against file names; getFilesPath creates the directory first, so
        // a new folder lists as empty.
        File[] fileArray = new File(getFilesPath(subPath)).listFiles((FilenameFilter) new RegexFileFilter(filesPattern));
        return Lists.newArrayList(fileArray);
    }

    @NotNull
    protected List<File> getAllFiles(@NotNull Pattern pattern)
    {
        return getAllFiles(null, pattern);
    }

    @NotNull
    protected TReceiveMessage loadMessageFromFile(@NotNull Class<TReceiveMessage> documentClass, @NotNull File xmlFile)
    {
        // The stream is closed on every path. I/O errors and JAXB DataBindingException are wrapped
        // with separate messages, and other runtime exceptions from the unmarshaller pass through
        // unchanged.
        try (FileInputStream is = new FileInputStream(xmlFile))
        {
            return unmarshaller.apply(is, documentClass);
        } catch (IOException e)
        {
            throw RestoException
                .wrap(e)
                .format("Failed to read file %s", xmlFile.getAbsolutePath());
        } catch (DataBindingException e)
        {
            throw RestoException
                .wrap(e)
                .format("Failed to parse file %s", xmlFile.getAbsolutePath());
        } // try
    }

    protected void processMessageFromFile(@NotNull TReceiveMessage document, @NotNull File file, @NotNull MessageHandler<TReceiveMessage> dispatcher)
    {
        // The file moves to processed only after the handler returns; if the handler throws, the
        // file stays where it is.
        dispatcher.handle(document);
        moveFile(file, PROCESSED_MESSAGES_PATH);
    }

    public void saveErrorFile(File file, Throwable throwable)
    {
        // Example: x.xml is moved to errors/x.xml and its stack trace is written to
        // errors/x.xml.error; if the move throws, no error file is written.
        moveFile(file, ERRORS_MESSAGES_PATH);
        try (PrintStream errorCollector = new PrintStream(String.format("%s/%s.error", getFilesPath(ERRORS_MESSAGES_PATH), file.getName())))
        {
            throwable.printStackTrace(errorCollector);
        } catch (FileNotFoundException ex)
        {
            LOG.warn.format(ex, "Failed to write Error description");
        } // try
    }

    public void moveFile(@NotNull File file, @NotNull String targetPath)
    {
        String targetFileName = getFilesPath(targetPath) + File.separator + file.getName();
        LOG.info(String.format("Move file %s to %s.", file, targetFileName));
        File targetFile = new File(targetFileName);
        // A file of the same name already in the target folder is deleted first so the moved file
        // replaces it; a failed delete or rename throws RestoException.
        if (targetFile.exists())
        {
            if (!targetFile.delete())
                throw RestoException.format("Failed to delete file: %s", targetFileName);
        } // if
        if (!file.renameTo(new File(targetFileName)))
        {
            throw RestoException.format("Failed to move file %s to %s", file, targetPath);
        } // if
    }

    @NotNull
    public String getFilesPath()
    {
        return getFilesPath(null);
    }

    @NotNull
    public String getFilesPath(@Nullable String subPath)
    {
        // A null subPath means the service directory itself. Otherwise the path is built on
        // getFilesPath(), which also creates the base directory, and missing directories are
        // created on every call.
        File filesDir = subPath == null ? new File(serviceDirectoryGetter.get()) : new File(String.format("%s%s%s", getFilesPath(), File.separator, subPath));
        if (!filesDir.exists() && !filesDir.mkdirs())
        {
            throw RestoException.format("Failed to create directory %s", subPath);
        } // if
        return filesDir.getPath();
    }
}
