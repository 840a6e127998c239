/*
 * Builds, stores and compares path-to-hash tables for a directory tree. computeActualSums walks
 * the tree and hashes each accepted file, or each file inside a selected ZIP archive, under a
 * '/'-separated relative path. readSums and writeSums load and save the same table as text lines
 * of the form "hash *path". compareHashSums then sorts the paths of an expected table and an
 * actual table into added, changed, equal and deleted groups. Every returned table is a TreeMap,
 * so iteration and output follow path order.
 */
package resto.utils.hashing;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.io.filefilter.DelegateFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.utils.HashUtils;
import resto.utils.log4j.RestoLogger;

public class FileHashUtils {

    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Matches a space followed by either a space or '*', the two separators accepted between hash
     * and path; writeSums always uses " *".
     */
    private static final Pattern SHA_SUMS_SPLIT_PATTERN = Pattern.compile(" [ *]");
    /**
     * Serves only as the length cap on the logged exception text when read errors are ignored.
     */
    private static final int HASH_SUM_STRING_LENGTH = 64;
    private static final Function<InputStream, String> HASH_SUM_FUNCTION = HashUtils::sha256Hash;
    private static final Charset HASH_SUM_FILE_CHARSET = StandardCharsets.UTF_8;
    /**
     * ZIP entry names are decoded with this charset, so it shapes the keys produced for archive
     * members.
     */
    private static final Charset ZIP_FILENAMES_CHARSET = Charset.forName("CP866");

    /**
     * Classifies each actual path against the expected table: no expected value means added, an
     * equal string means equal, and any other value means changed. Expected paths absent from the
     * actual table become deleted entries whose actual hash is null. For expected {a=1, b=2, c=3}
     * and actual {a=1, b=9, d=4}, a is equal, b changed, d added and c deleted. allFiles holds
     * only actual paths, so deleted ones appear solely in deletedFiles.
     */
    @NotNull
    public static FilesHashValidationResult compareHashSums(
            @NotNull NavigableMap<String, String> expectedSums,
            @NotNull NavigableMap<String, String> actualSums) {

        SortedMap<String, FileCheckSumState> allFiles = new TreeMap<>();
        SortedMap<String, FileCheckSumState> addedFiles = new TreeMap<>();
        SortedMap<String, FileCheckSumState> changedFiles = new TreeMap<>();
        SortedMap<String, FileCheckSumState> equalFiles = new TreeMap<>();

        for (Map.Entry<String, String> actualSumEntry : actualSums.entrySet()) {
            String relativeFilePath = actualSumEntry.getKey();
            String actualHashSum = actualSumEntry.getValue();
            String expectedSum = expectedSums.get(relativeFilePath);
            FileCheckSumState fileCheckSumState = new FileCheckSumState(
                    relativeFilePath, expectedSum, actualHashSum);
            allFiles.put(relativeFilePath, fileCheckSumState);
            if (expectedSum == null) {
                addedFiles.put(relativeFilePath, fileCheckSumState);
            } else if (expectedSum.equals(actualHashSum)) {
                equalFiles.put(relativeFilePath, fileCheckSumState);
            } else {
                changedFiles.put(relativeFilePath, fileCheckSumState);
            }
        }

        // Copying leaves the caller's expectedSums untouched, while removeAll strips every path
        // already seen in the actual table.
        SortedMap<String, String> deletedFilesSums = new TreeMap<>(expectedSums);
        deletedFilesSums.keySet().removeAll(allFiles.keySet());
        SortedMap<String, FileCheckSumState> deletedFiles = new TreeMap<>();
        for (Map.Entry<String, String> entry : deletedFilesSums.entrySet()) {
            deletedFiles.put(entry.getKey(),
                    new FileCheckSumState(entry.getKey(), entry.getValue(), null));
        }
        return new FilesHashValidationResult(allFiles, addedFiles, changedFiles, deletedFiles, equalFiles);
    }

    @NotNull
    public static NavigableMap<String, String> computeActualSums(
            @NotNull File checkDir,
            boolean ignoreIoExceptions,
            @NotNull FilenameFilter includeFilesFilter,
            @NotNull FilenameFilter includeDirectoriesFilter,
            @NotNull FilenameFilter expandZipArchivesFilter) {
        // A runtime failure propagates as the same exception object, with a suppressed exception
        // added that names the directory and the ignoreIoExceptions flag.
        try {
            return computeActualSumsImpl(checkDir, ignoreIoExceptions,
                    includeFilesFilter, includeDirectoriesFilter, expandZipArchivesFilter);
        } catch (RuntimeException e) {
            e.addSuppressed(RestoException.format(
                    "That exception occurred while computeActualSums('%s', %s, ...)",
                    checkDir, ignoreIoExceptions));
            throw e;
        }
    }

    private static NavigableMap<String, String> computeActualSumsImpl(
            @NotNull File checkDir,
            boolean ignoreIoExceptions,
            @NotNull FilenameFilter includeFilesFilter,
            @NotNull FilenameFilter includeDirectoriesFilter,
            @NotNull FilenameFilter expandZipArchivesFilter) {
        // Recursion descends only into directories accepted by includeDirectoriesFilter, and only
        // files passing includeFilesFilter are returned.
        Collection<File> actualFiles = FileUtils.listFiles(checkDir,
                new DelegateFileFilter(includeFilesFilter), new DelegateFileFilter(includeDirectoriesFilter));
        Map<String, String> sums = new HashMap<>();
        for (File actualFile : actualFiles) {
            String relativeFilePath;
            // Paths under checkDir lose that prefix and the separator after it, and use '/' on
            // every platform, e.g. checkDir /opt/app and file /opt/app/lib/x.jar give lib/x.jar.
            // Other paths are kept whole.
            if (actualFile.getPath().startsWith(checkDir.getPath())) {
                relativeFilePath = actualFile.getPath()
                        .substring(checkDir.getPath().length() + 1, actualFile.getPath().length())
                        .replace(File.separatorChar, '/');
            } else {
                relativeFilePath = actualFile.getPath();
            }
            try {
                // An archive chosen for expansion is not hashed itself; each non-directory entry
                // is hashed under the archive path plus '/' plus the entry name, e.g.
                // lib/x.jar/com/A.class.
                if (expandZipArchivesFilter.accept(actualFile.getParentFile(), actualFile.getName())) {
                    try (ZipFile actualJar = new ZipFile(actualFile, ZipFile.OPEN_READ, ZIP_FILENAMES_CHARSET)) {
                        Enumeration<? extends ZipEntry> entries = actualJar.entries();
                        while (entries.hasMoreElements()) {
                            ZipEntry entry = entries.nextElement();
                            if (entry.isDirectory()) {
                                continue;
                            }
                            String relativeFilePathWithEntry = relativeFilePath + "/" + entry.getName();
                            try (InputStream inputStream = actualJar.getInputStream(entry)) {
                                String actualClassSum = HASH_SUM_FUNCTION.apply(inputStream);
                                sums.put(relativeFilePathWithEntry, actualClassSum);
                            }
                        }
                    }
                } else {
                    try (InputStream inputStream = new FileInputStream(actualFile)) {
                        String actualHashSum = HASH_SUM_FUNCTION.apply(inputStream);
                        sums.put(relativeFilePath, actualHashSum);
                    }
                }
            } catch (IOException e) {
                // When errors are ignored the file gets no entry at all, so compareHashSums
                // reports it as deleted if it was expected. Entries of an archive hashed before
                // the failure stay in the table.
                if (ignoreIoExceptions) {
                    String exceptionText = StringUtils.abbreviate("!" + e.toString(), HASH_SUM_STRING_LENGTH);
                    LOG.warn.format(e, "Cannot read file to check it's hash sum: '%s'", exceptionText);
                } else {
                    throw RestoException.rethrow(e);
                }
            }
        }
        // Sorting here gives callers path order whatever order the listing produced.
        return new TreeMap<>(sums);

    }

    @NotNull
    public static NavigableMap<String, String> readSums(@NotNull File sumsFile) {
        try (InputStream inputStream = new FileInputStream(sumsFile)) {
            Map<String, String> sums = new HashMap<>();
            LineIterator lines = IOUtils.lineIterator(inputStream, HASH_SUM_FILE_CHARSET.name());
            while (lines.hasNext()) {
                String line = lines.next();
                if (line.startsWith("#")) {
                    continue;
                }
                String[] parts = SHA_SUMS_SPLIT_PATTERN.split(line, 2);
                if (parts.length == 2) {
                    sums.put(parts[1], parts[0]);
                } else {
                    LOG.warn.format("Ignoring malformed line of %s: %s", sumsFile.getName(), line);
                }
            }
            return new TreeMap<>(sums);
        } catch (IOException e) {
            throw RestoException.rethrow(e);
        }
    }

    /**
     * Overwrites sumsFile, writing an optional "# comment" line first and then one "hash *path"
     * line per entry in map order. readSums can parse this back and skips the comment line.
     */
    public static void writeSums(@NotNull File sumsFile,
                                 @NotNull NavigableMap<String, String> sums,
                                 @Nullable String comment) {
        try (FileOutputStream outputStream = new FileOutputStream(sumsFile);
             OutputStreamWriter writer = new OutputStreamWriter(outputStream, HASH_SUM_FILE_CHARSET)) {
            LOG.info(String.format("Writing %d entries to %s with comment '%s'",
                    sums.size(), sumsFile, comment));
            if (comment != null) {
                writer.append(String.format("# %s%n", comment));
            }
            for (Map.Entry<String, String> entry : sums.entrySet()) {
                writer.append(String.format("%s *%s%n", entry.getValue(), entry.getKey()));
            }
        } catch (IOException e) {
            throw RestoException.rethrow(e);
        }
    }

}
