/*
 * Persists raw image bytes together with their SHA-256 checksum, which the public constructor and
 * setData compute from the bytes. One index on usageNotFoundDate and one on id with checkSum
 * support lookups by those columns. usageNotFoundDate is nullable and defaults to null.
 */
package resto.config.tableseditor;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.db.CachedEntity;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;
import resto.utils.HashUtils;

@DataClass(convert = false)
@Entity
@Access(AccessType.FIELD)
@TableIndexes({
        @TableIndex(columnNames = "usageNotFoundDate"),
        @TableIndex(columnNames = {"id", "checkSum"})
})
public class SavedImage extends CachedEntity {
    // Query property whose name matches the checkSum field.
    public static final Property<String> CHECK_SUM = new Property<>("checkSum");

    @Type(type = "resto.db.hibernate.type.BinaryType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private byte[] data;

    @org.jetbrains.annotations.NotNull
    private String checkSum;

    @DefaultNull
    @Nullable
    private Date usageNotFoundDate;

    // No-argument constructor for the persistence layer; both fields start null until loaded,
    // despite their not-null annotations.
    protected SavedImage() {
        data = null;
        checkSum = null;
    }

    public SavedImage(Guid id, @org.jetbrains.annotations.NotNull byte[] data) {
        super(id);
        this.data = data;
        this.checkSum = HashUtils.sha256Hash(data);
    }

    public int getItemsCount() {
        return 0;

    }

    @org.jetbrains.annotations.NotNull
    public byte[] getData() {
        return data;
    }

    // Recomputes the checksum so that it keeps matching the new bytes.
    public void setData(@org.jetbrains.annotations.NotNull byte[] data) {
        this.data = data;
        this.checkSum = HashUtils.sha256Hash(data);
    }

    @org.jetbrains.annotations.NotNull
    public String getCheckSum() {
        return checkSum;
    }

    // Stores the value as given without hashing; setData is the only setter that computes it from
    // the bytes.
    public void setCheckSum(@org.jetbrains.annotations.NotNull String checkSum) {
        this.checkSum = checkSum;
    }

    @Nullable
    public Date getUsageNotFoundDate() {
        return usageNotFoundDate;
    }

    public void setUsageNotFoundDate(@Nullable Date usageNotFoundDate) {
        this.usageNotFoundDate = usageNotFoundDate;
    }
}
