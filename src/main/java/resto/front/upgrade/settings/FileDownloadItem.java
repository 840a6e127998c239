/*
 * Describes one file to fetch: its download URL, the local name to save it under, and an optional
 * size and SHA-256 digest. Fields are final, so an item cannot change after it is built. The
 * argument-free constructor sets every field to null, including the two marked not null.
 */
package resto.front.upgrade.settings;

import com.google.common.base.MoreObjects;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;

@DataClassEntityField
public class FileDownloadItem {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final String localFileName;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final String downloadUrl;
    /**
     * Null when no size was given.
     */
    @Nullable
    private final Long size;
    /**
     * Null when no digest was given.
     */
    @Nullable
    private final String sha256sum;

    @ConstructorWithoutArgs
    public FileDownloadItem() {
        localFileName = null;
        downloadUrl = null;
        size = null;
        sha256sum = null;
    }

    public FileDownloadItem(
            @org.jetbrains.annotations.NotNull String localFileName,
            @org.jetbrains.annotations.NotNull String downloadUrl,
            @Nullable Long size,
            @Nullable String sha256sum) {
        this.localFileName = localFileName;
        this.downloadUrl = downloadUrl;
        this.size = size;
        this.sha256sum = sha256sum;
    }

    @org.jetbrains.annotations.NotNull
    public String getLocalFileName() {
        return localFileName;
    }

    @org.jetbrains.annotations.NotNull
    public String getDownloadUrl() {
        return downloadUrl;
    }

    @Nullable
    public Long getSize() {
        return size;
    }

    @Nullable
    public String getSha256sum() {
        return sha256sum;
    }

    @Override
    public String toString() {
        // The digest is left out of the text; only the name, the URL (under the key "url") and the
        // size appear.
        return MoreObjects.toStringHelper(this)
                .add("localFileName", localFileName)
                .add("url", downloadUrl)
                .add("size", size)
                .toString();
    }
}
