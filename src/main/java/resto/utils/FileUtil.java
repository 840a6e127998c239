/*
 * Static helpers that read whole streams and files into memory, write strings to files, resolve
 * paths and disk roots, rename, delete and create files, compress one file to zip or gzip with
 * progress logging, unpack such archives and format byte counts. Failures surface as
 * RestoException, as RuntimeException, or as a false return with a logged warning, depending on
 * the method. Reading a file goes through openReader and then loadReader. For unpacking,
 * unpackZipOrGZip owns the output stream, and unpackZip or unpackGZip own only their input stream.
 */
package resto.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.utils.io.ProgressCountInputStream;
import resto.utils.log4j.RestoLogger;

/**
 * Вспомогательные утилиты для работы с файлами.
 *
 */
public
class FileUtil {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * 1048576 bytes; the gigabyte constant is 1073741824, which still fits in an int.
     */
    public static final int  BYTES_PER_MEGABYTE = 1024 * 1024;
    public static final int BYTES_PER_GIGABYTE = BYTES_PER_MEGABYTE * 1024;


    /**
     * Reads the stream to its end in 4096-byte chunks and returns all the bytes; the caller keeps
     * the stream and must close it. A read error logs the bytes read so far as UTF-8 text and
     * surfaces as RuntimeException, not as the declared IOException.
     */
    public
    static byte[] loadStream(InputStream in) throws IOException {
        ByteArrayOutputStream buf = null;
        try {
            byte[] chunk = new byte[4096];
            buf = new ByteArrayOutputStream();
            while (true) {
                int count = in.read(chunk);
                // A count of zero is written as an empty chunk and the loop continues; only a
                // negative count ends it.
                if (count < 0) {
                    break;
                }
                buf.write(chunk, 0, count);
            }
        } catch (IOException e) {
            LOG.debug.format(e, "Failed to read data from stream: %s. Loaded data:%n%s",
                    in, new String(
                            buf.toByteArray(),
                            StandardCharsets.UTF_8
                    ));
            throw new RuntimeException("Failed to read data", e);
        }
        return buf.toByteArray();
    }

    /**
     * Uses the same chunked loop as loadStream, but for characters; the reader is left open for
     * the caller.
     */
    public
    static String loadReader(Reader in) {
        char[] buf = new char[4096];
        StringWriter w = new StringWriter();
        try {
            while (true) {
                int count = in.read(buf);
                if (count < 0) {
                    break;
                }
                w.write(buf, 0, count);
            }
        } catch (IOException e) {
            // The guard avoids building the partial text, which may be large, when debug logging
            // is off.
            if (LOG.isDebugEnabled()) {
                LOG.debug("Failed to read data from stream " + in + ". Loaded data:\n" + w, e);
            }
            throw new RuntimeException("Failed to read data", e);
        }
        return w.toString();
    }



    public static String getFileContents(String fileName) {
        return getFileContents(new File(fileName), null);
    }

    public static String getFileContents(File file) {
        return getFileContents(file, null);
    }

    public static String getFileContents(String fileName, String charset) {
        return getFileContents(new File(fileName), charset);
    }

    /**
     * A null charset means the platform default encoding, chosen in openReader. The reader is
     * always closed, and a close failure is only logged, so it cannot replace the result or the
     * original exception.
     */
    public static String getFileContents(File file, String charset) {
        Reader reader = openReader(file, charset);
        try {
            return loadReader(reader);
        }
        finally {
            try {
                reader.close();
            }
            catch (IOException e) {
                RestoLogger.getLogger(FileUtil.class).warn.format(e, "Internal error, can't close stream %s", file);
            }
        }
    }

    private static Reader openReader(File file, String charset) {
        try {
            FileInputStream stream = new FileInputStream(file);
            // The file is opened first, so a missing file is reported before the charset is
            // checked.
            try {
                return charset == null ? new InputStreamReader(stream) : new InputStreamReader(stream, charset);
            }
            catch (UnsupportedEncodingException e) {
                IOUtils.closeQuietly(stream);
                throw e;
            }
        }
        catch (FileNotFoundException e) {
            throw RestoException.wrap(e)
                    .format("File not found: %s", file);
        }
        catch (UnsupportedEncodingException e) {
            throw RestoException.wrap(e)
                    .format("Encoding not found: %s", charset);
        }
    }

    public static void putFileContents(File file, String content) {
        putFileContents(file, content, null);
    }

    /**
     * Writes the whole string in one call and replaces any existing content; a null charset uses
     * the platform default. A missing parent directory or an unwritable path fails in the
     * FileOutputStream constructor and is rethrown through RestoException.
     */
    public static void putFileContents(File file, String content, String charset) {
        try {
            FileOutputStream stream = new FileOutputStream(file);
            try {
                if (charset != null) {
                    stream.write(content.getBytes(charset));
                }
                else {
                    stream.write(content.getBytes());
                }
            }
            catch (IOException e) {
                throw RestoException.wrap(e)
                        .format("Can't write to file: %s", file);
            }
            finally {
                try {
                    stream.close();
                }
                catch (IOException e) {
                    RestoLogger.getLogger(FileUtil.class).error.format(e, "Can't close stream");
                }
            }
        }
        catch (FileNotFoundException e) {
            throw RestoException.rethrow(e);
        }
    }

    public static String tryGetCanonicalPath(File file)  {
        try {
            // Getting the canonical path can fail with IOException. The absolute path is then
            // returned, so this method does not throw for I/O reasons.
            return file.getCanonicalPath();
        }
        catch (IOException e) {
            LOG.warn.format(e, "Cannot get canonical path for %s", file);
            return file.getAbsolutePath();
        }
    }

    public static File resolvePath(String parentDir, String relativeOrAbsolutePath) {
        File pathFile = new File(relativeOrAbsolutePath);
        // An absolute second argument wins and parentDir is ignored. For example, ("/data",
        // "logs/a.txt") gives /data/logs/a.txt.
        return pathFile.isAbsolute() ? pathFile : new File(parentDir, relativeOrAbsolutePath);
    }

    public
    static boolean renameFileToSomeNew(File fileToRename, File suggestedFile) {
        File targetFile = suggestedFile;
        // Appends '~' until the name is free: if a.log and a.log~ both exist, the target becomes
        // a.log~~.
        while (targetFile.exists()) {
            targetFile = new File(targetFile.getPath() + '~');
        }

        LOG.warn.format("Renaming file %s to %s", fileToRename, targetFile);

        boolean renamed = fileToRename.renameTo(targetFile);
        if (!renamed) {
            LOG.warn.format("Failed to rename file %s to %s", fileToRename, targetFile);
        }

        return renamed;
    }

    /**
     * Получает размер свободного пространства в мегабайтах, доступного на диске, на котором расположен path
     */
    public
    static long getFreeSpaceMb(File path) {
        // Queries the root found by getRootFile; if no root matches, the path itself is queried.
        final long space = getRootFile(path).getFreeSpace();
        if (space == 0) {
            LOG.warn.format("No free space on disk or cannot determine disk for path: %s", path);
        }
        // Integer division truncates: 1.9 MiB free reports 1.
        return space / BYTES_PER_MEGABYTE;
    }

    public static String getRootPartitionName(File dataPath) {
        File parent = getRootFile(dataPath);
        String path = parent.getPath();
        // Drops one trailing separator, so the root C:\ yields C:.
        if (path.endsWith(File.separator)) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * Walks up the parent directories until one equals an entry of File.listRoots. If the walk
     * runs out without a match, as with a relative path such as data/x, the original path is
     * returned unchanged.
     */
    public static File getRootFile(File dataPath) {
        Set<File> roots = new HashSet<>(Arrays.asList(File.listRoots()));
        File parent = dataPath;
        do {
            if (roots.contains(parent)) {
                break;
            }
            parent = parent.getParentFile();
            if (parent == null) {
                parent = dataPath;
                break;
            }
        }
        while (true);
        return parent;
    }

    public
    static void createZipFile(String fileName, String zipFileName) throws IOException {
        File inputFile = new File(fileName);

        // Try-with-resources closes the zip stream first, then the progress stream, then the file
        // input stream.
        try (FileInputStream fileInputStream = new FileInputStream(inputFile);
             ProgressCountInputStream input = newCompressionProgressInputStream(fileInputStream, inputFile.getName());
             ZipOutputStream output = new ZipOutputStream(new FileOutputStream(zipFileName))
        ) {
            output.setLevel(ZipEntry.DEFLATED);
            ZipEntry entry = new ZipEntry(inputFile.getName());
            // The archive holds a single entry named after the input file, and its header records
            // the uncompressed length.
            entry.setSize(inputFile.length());
            output.putNextEntry(entry);

            IOUtils.copyLarge(input, output);

            // finish writes the zip central directory before the streams are closed.
            output.finish();
        }
    }

    public
    static long createGZipFile(String fileName, String gzipFileName) throws IOException {
        File inputFile = new File(fileName);

        try (FileInputStream fileInputStream = new FileInputStream(inputFile);
             ProgressCountInputStream input = newCompressionProgressInputStream(fileInputStream, inputFile.getName());
             GZIPOutputStream output = new GZIPOutputStream(new FileOutputStream(gzipFileName))
        ) {
            // Returns the number of uncompressed bytes read from the input, not the size of the
            // gzip file.
            return IOUtils.copyLarge(input, output);
        }
    }

    /**
     * Wraps the stream so that compression progress is logged every 64 MiB read.
     */
    private static ProgressCountInputStream newCompressionProgressInputStream(InputStream inputStream, final String name) {
        // The log message turns the running byte count into whole MiB, e.g. 134217728 bytes reads
        // as 128.
        return new ProgressCountInputStream(inputStream, 64L * BYTES_PER_MEGABYTE) {
            @Override
            protected void onFullBlockRead() {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Compressing file %s... %d MiB read so far", name, getBytesCount() / BYTES_PER_MEGABYTE));
                }
            }
        };
    }

    public static @NotNull String formatSizeAsMegabytes(long bytes) {
        //noinspection ConstantConditions
        return String.valueOf(bytes / BYTES_PER_MEGABYTE);
    }

    public static @NotNull String formatSizeAsMegabytes2(long bytes) {
        //noinspection ConstantConditions
        return bytes == Long.MAX_VALUE || (bytes < 0) ? "(N/A)" :
                String.format(Locale.ROOT, "%.2f", bytes * 1.0 / BYTES_PER_MEGABYTE);
    }

    public static @NotNull String formatSizeAsGigabytes2(long bytes) {
        //noinspection ConstantConditions
        return bytes == Long.MAX_VALUE || (bytes < 0) ? "(N/A)" :
                String.format(Locale.ROOT, "%.2f", bytes * 1.0 / BYTES_PER_GIGABYTE);
    }

    /**
     * Создает директорию. Выбрасывает {@link RestoException} в случае, если
     * {@code dir} существует, но не является директорией, или
     * {@code dir} не существует и не удалось его создать.
     */
    public static
    void checkedMakeDir(@NotNull Path dir) {
        checkedMakeDir(dir.toFile());
    }

    public static
    void checkedMakeDir(File dir) {
        // Проверка, что такой уже существует (чтобы при создании не упасть)
        if (! dir.isDirectory()) {
            // mkdirs also creates missing parents. It returns false when the path is an existing
            // regular file, so a non-directory dir ends in the exception.
            if (! dir.mkdirs()) {
                throw RestoException.format("Cannot create output dir: %s", dir);
            }
        }
    }

    public
    static boolean tryDeleteIfExists(@NotNull Path path) {
        return tryDeleteIfExists(path.toFile());
    }

    public
    static boolean tryDeleteIfExists(File file) {
        // A missing file counts as success, so a true result means the file is gone. A directory
        // is removed only if it is empty, as File.delete requires.
        if (!file.exists()) {
            return true;
        }

        boolean success = file.delete();

        if (!success) {
            LOG.warn.format("Failed to delete file %s", file);
        }

        return success;
    }

    public
    static boolean tryRenameIfExists(File file, File newFile) {
        if (!file.exists()) {
            return true;
        }

        // Clearing the target first lets renameTo succeed on platforms where it will not
        // overwrite; if this delete fails, only the rename result shows it.
        tryDeleteIfExists(newFile);

        boolean success = file.renameTo(newFile);

        if (!success) {
            LOG.warn.format("Failed to rename file %s to %s", file, newFile);
        }

        return success;
    }

    public
    static boolean tryMkDirs(File dir) {
        // An existing path counts as success even if it is a regular file, unlike in
        // checkedMakeDir.
        if (dir.exists()) {
            return true;
        }

        boolean success = dir.mkdirs();

        if (!success) {
            LOG.warn.format("Failed to create directories for %s", dir);
        }

        return success;
    }

    public static boolean isFileExist(@Nullable String dbZipPath) {
        // True only for an existing regular file; null and directories give false.
        return dbZipPath != null && new File(dbZipPath).isFile();
    }

    /**
     * An universal utility method for unpacking zip files. Redirects to either
     * unpackGZip or unpackZip depending on the file extension.
     */
    public static void unpackZipOrGZip(File zipFile, File bakFile) {
        // The output stream is opened here and closed in the finally below, so unpackZip and
        // unpackGZip must not close it.
        FileOutputStream bakOut = null;
        try {
            try {
                bakOut = new FileOutputStream(bakFile);
            } catch (FileNotFoundException e) {
                throw RestoException.wrap(e).format("Unable to open file for writing: %s", bakFile);
            }
            // Only a .gz suffix, ignoring case and surrounding spaces, selects gzip; every other
            // name, including names with no extension, is read as zip.
            if (zipFile.getName().trim().toLowerCase(Locale.ROOT).endsWith(".gz")) {
                unpackGZip(zipFile, bakFile, bakOut);
            } else {
                unpackZip(zipFile, bakFile, bakOut);
            }
        } catch (IOException e) {
            throw RestoException.wrap(e).format("Unable to unzip file %s to %s", zipFile, bakFile);
        } finally {
            try {
                if (bakOut != null) {
                    bakOut.close();
                }
            } catch (Exception e) {
                LOG.warn.format(e, "Unexpected error");
            }
        }
        // The unpacked file gets the archive's modification time, set after the output stream is closed.
        final boolean result = bakFile.setLastModified(zipFile.lastModified());
        if (!result) {
            LOG.warn.format("Failed to set last modified timestamp on file %s", bakFile);
        }
    }

    public static void unpackZip(File zipFile, File bakFile, FileOutputStream bakOut) throws IOException {
        try {
            final ZipInputStream zipIn = new ZipInputStream( new FileInputStream(zipFile) );
            try {
                // Only the first entry is extracted and any further entries are ignored. An
                // archive with no entries is rejected before anything is written.
                final ZipEntry zipEntry = zipIn.getNextEntry();
                if (zipEntry == null) {
                    throw Exceptions.illegalState("Invalid zip file format: %s", zipIn);
                }

                LOG.info(
                        String.format(
                                "Unzipping file %s to %s. " +
                                        "Archive size: %d. File size: %d. File date: %s",
                                zipFile,
                                bakFile,
                                zipFile.length(),
                                zipEntry.getSize(),
                                DateUtils.DATETIME_FORMAT.format(new Date(zipEntry.getTime()))
                        )
                );
                IOUtils.copy(zipIn, bakOut);
            } finally {
                try {
                    zipIn.close();
                } catch (Exception e) {
                    LOG.warn.format(e, "Unexpected error");
                }
            }
        } catch (FileNotFoundException e) {
            throw RestoException.wrap(e).format("Unable to find zip file: %s", zipFile);
        }
    }

    public static void unpackGZip(File zipFile, File bakFile, FileOutputStream bakOut) throws IOException {
        try {
            // The GZIPInputStream constructor reads the header at once, so a file that is not gzip
            // fails here with an IOException, which unpackZipOrGZip wraps.
            final FileInputStream fileIn = new FileInputStream(zipFile);
            final GZIPInputStream gzipIn;
            try {
                gzipIn = new GZIPInputStream(fileIn);
            } catch (IOException e) {
                IOUtils.closeQuietly(fileIn);
                throw e;
            }
            try {
                LOG.info(
                        String.format(
                                "Ungzipping file %s to %s. " +
                                        "Archive size: %d.",
                                zipFile,
                                bakFile,
                                zipFile.length()
                        )
                );
                IOUtils.copy(gzipIn, bakOut);
            } finally {
                try {
                    gzipIn.close();
                } catch (Exception e) {
                    LOG.warn.format(e, "Unexpected error");
                }
            }
        } catch (FileNotFoundException e) {
            throw RestoException.wrap(e).format("Unable to find gzip file: %s", zipFile);
        }
    }

    /**
     * Guesses the content type of the data, recognizing BMP images by their signature as well.
     * Returns "(N/A)" if the type cannot be determined.
     */
    public static @NotNull String guessContentTypeFromStream(@NotNull byte[] data) {
        try (final InputStream stream = new ByteArrayInputStream(data)) {
            // A ByteArrayInputStream supports mark and reset, which
            // URLConnection.guessContentTypeFromStream needs in order to peek at the leading
            // bytes.
            final String type = URLConnection.guessContentTypeFromStream(stream);
            if (type != null) {
                return type;
            }
            final byte[] bitMapSignature = "BM".getBytes(StandardCharsets.US_ASCII);
            // The BMP check runs only after the JDK guess returns null; the length check keeps
            // empty or one-byte arrays from indexing out of range.
            if (data.length >= 2 && data[0] == bitMapSignature[0] && data[1]==bitMapSignature[1]) {
                return "image/bmp";
            }
        } catch (IOException e) {
            throw RestoException.rethrow(e);
        }
        //noinspection ConstantConditions
        return "(N/A)";
    }
}
