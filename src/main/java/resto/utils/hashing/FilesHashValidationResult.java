/*
 * Holds the outcome of comparing file checksums as five sorted maps (every file, plus the added,
 * changed, deleted and equal ones) or, when no comparison result exists, only a message with all
 * maps empty. The validity and emptiness checks are derived only from which maps are empty. The
 * formatting methods turn the map sizes and entries into a one-line summary or a multi-line
 * report.
 */
package resto.utils.hashing;

import java.util.Collections;
import java.util.SortedMap;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class FilesHashValidationResult {
    /**
     * Must be non-empty for the result to count as valid, so a result with no files at all is
     * never valid.
     */
    @NotNull private final SortedMap<String, FileCheckSumState> allFiles;
    @NotNull private final SortedMap<String, FileCheckSumState> addedFiles;
    @NotNull private final SortedMap<String, FileCheckSumState> changedFiles;
    @NotNull private final SortedMap<String, FileCheckSumState> deletedFiles;
    @NotNull private final SortedMap<String, FileCheckSumState> equalFiles;
    /**
     * Empty for results built from maps; when non-empty it is appended after ": " in both text
     * forms.
     */
    @NonNls @NotNull private final String systemMessage;

    /**
     * Builds a result with no files, so isValid is false and isEmpty is true whatever the message
     * says.
     */
    public FilesHashValidationResult(@NotNull String systemMessage) {
        this.allFiles = Collections.emptySortedMap();
        this.addedFiles = Collections.emptySortedMap();
        this.changedFiles = Collections.emptySortedMap();
        this.deletedFiles = Collections.emptySortedMap();
        this.equalFiles = Collections.emptySortedMap();
        this.systemMessage = systemMessage;
    }

    /**
     * The maps are kept as given, not copied, so later changes by the caller show up in this
     * result.
     */
    public FilesHashValidationResult(@NotNull SortedMap<String, FileCheckSumState> allFiles,
                                     @NotNull SortedMap<String, FileCheckSumState> addedFiles,
                                     @NotNull SortedMap<String, FileCheckSumState> changedFiles,
                                     @NotNull SortedMap<String, FileCheckSumState> deletedFiles,
                                     @NotNull SortedMap<String, FileCheckSumState> equalFiles) {
        this.allFiles = allFiles;
        this.addedFiles = addedFiles;
        this.changedFiles = changedFiles;
        this.deletedFiles = deletedFiles;
        this.equalFiles = equalFiles;
        this.systemMessage = "";
    }

    /**
     * Valid needs at least one file, at least one equal file and no added, changed or deleted
     * ones; e.g. all=3, equal=3, others empty gives true, while a single changed file gives false.
     */
    public boolean isValid() {
        return !allFiles.isEmpty() &&
               addedFiles.isEmpty() &&
               changedFiles.isEmpty() &&
               deletedFiles.isEmpty() &&
               !equalFiles.isEmpty();
    }

    /**
     * True for any result from the message-only constructor, since that constructor fills every
     * map with an empty one.
     */
    public boolean isEmpty() {
        return allFiles.isEmpty() &&
               addedFiles.isEmpty() &&
               changedFiles.isEmpty() &&
               deletedFiles.isEmpty() &&
               equalFiles.isEmpty();
    }

    @NotNull public SortedMap<String, FileCheckSumState> getAllFiles() {
        return allFiles;
    }
    @NotNull public SortedMap<String, FileCheckSumState> getAddedFiles() {
        return addedFiles;
    }
    @NotNull public SortedMap<String, FileCheckSumState> getChangedFiles() {
        return changedFiles;
    }
    @NotNull public SortedMap<String, FileCheckSumState> getDeletedFiles() {
        return deletedFiles;
    }
    @NotNull public SortedMap<String, FileCheckSumState> getEqualFiles() {
        return equalFiles;
    }
    @NotNull public String getSystemMessage() {
        return systemMessage;
    }

    /**
     * Starts with the same header as toString, then a line break, then a section for each
     * non-empty added, changed and deleted map; equal files are counted in the header but never
     * listed.
     */
    @SuppressWarnings("HardcodedLineSeparator")
    public String formatDetailedChanges(int maxSize) {
        return String.format("%s{%s, added: %d, changed: %d, deleted: %d, equal: %d}%s%n%s%s%s",
                             getClass().getSimpleName(),
                             isValid() ? "valid" : "not valid",
                             addedFiles.size(),
                             changedFiles.size(),
                             deletedFiles.size(),
                             equalFiles.size(),
                             systemMessage.isEmpty() ? "" : ": " + systemMessage,
                             formatFilesList("Added", maxSize, addedFiles),
                             formatFilesList("Changed", maxSize, changedFiles),
                             formatFilesList("Deleted", maxSize, deletedFiles));
    }

    /**
     * Returns "" for an empty map; otherwise the count is shown plainly when it fits maxSize, else
     * as "first N of M". E.g. maxSize 2 with 5 entries gives "Changed (first 2 of 5):" and two
     * detail lines in key order. A negative maxSize makes Stream.limit throw
     * IllegalArgumentException.
     */
    @NotNull
    public String formatFilesList(String name, int maxSize, SortedMap<String, FileCheckSumState> files) {
        //noinspection HardcodedLineSeparator
        return files.isEmpty()
            ? ""
            : String.format("%s (%s):%n%s%n",
                            name,
                            files.size() <= maxSize ? files.size() :
                            String.format("first %d of %d", maxSize, files.size()),
                            files.values().stream().limit(maxSize).map(FileCheckSumState::formatDetails)
                                . collect(Collectors.joining(System.lineSeparator())));
    }

    /**
     * Header only, with no file details.
     */
    @Override
    public String toString() {
        //noinspection HardcodedLineSeparator
        return String.format("%s{%s, added: %d, changed: %d, deleted: %d, equal: %d}%s",
                             getClass().getSimpleName(),
                             isValid() ? "valid" : "not valid",
                             addedFiles.size(),
                             changedFiles.size(),
                             deletedFiles.size(),
                             equalFiles.size(),
                             systemMessage.isEmpty() ? "" : ": " + systemMessage);
    }

}
