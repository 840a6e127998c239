/*
 * Holds the list of files an upgrade must fetch, kept as one field of a persisted entity. getFiles
 * hands out the list itself, so callers change it in place and not through a copy.
 */
package resto.front.upgrade.settings;

import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

import resto.db.DataClassEntityField;
import resto.db.Updatable;
import resto.utils.collect.CollectionsUtil;

@DataClassEntityField
public class FileDownloadBatch {
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final List<FileDownloadItem> files;

    public FileDownloadBatch() {
        this.files = new ArrayList<>();
    }

    public FileDownloadBatch(@org.jetbrains.annotations.NotNull List<FileDownloadItem> files) {
        // The given list is stored as is, so later changes the caller makes to it show up in this
        // batch.
        this.files = files;
    }

    @org.jetbrains.annotations.NotNull
    public List<FileDownloadItem> getFiles() {
        return files;
    }

    @Override
    public String toString() {
        // Prints only the result of CollectionsUtil.tryGetSize for the list, not each item, so the
        // text stays short for large batches.
        return MoreObjects.toStringHelper(this)
                .add("files", CollectionsUtil.tryGetSize(files))
                .toString();
    }
}
