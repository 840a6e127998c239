/*
 * Describes one DDL statement together with the table and index it touches and whether it creates
 * or drops an index, and decides whether an upgrade skips it. The factories fix the create and
 * drop flags, while the custom factory leaves every flag null, which all the is-methods read as
 * false. matchesAny returns a non-null reason, either a marker or the matching mask, when the
 * statement is to be skipped, and null when it should run.
 */
package resto.db.upgrade;

import java.util.Collection;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.AntPathMatcher;

import resto.db.DBUtil;

public class DdlInfo {
    @Nullable
    private final String tableName;
    @Nullable
    private final String indexName;
    /**
     * Nullable Booleans keep custom statements, whose flags are null, distinct in equals and
     * hashCode from index statements built with false.
     */
    @Nullable
    private final Boolean uniqueIndex;
    @Nullable
    private final Boolean createIndex;
    @Nullable
    private final Boolean dropIndex;
    @Nullable
    private final Boolean affectedIndex;
    @NotNull
    private final String ddl;

    private DdlInfo(
            @Nullable String tableName,
            @Nullable String indexName,
            @Nullable Boolean uniqueIndex,
            @Nullable Boolean createIndex,
            @Nullable Boolean dropIndex,
            @Nullable Boolean affectedIndex,
            @NotNull String ddl) {
        this.tableName = tableName;
        this.indexName = indexName;
        this.uniqueIndex = uniqueIndex;
        this.createIndex = createIndex;
        this.dropIndex = dropIndex;
        this.affectedIndex = affectedIndex;
        this.ddl = ddl;
    }

    @NotNull
    public static DdlInfo newCreateIndex(
            @Nullable String tableName,
            @Nullable String indexName,
            boolean uniqueIndex,
            boolean affectedIndex,
            @NotNull String ddl) {
        return new DdlInfo(tableName, indexName, uniqueIndex, true, false, affectedIndex, ddl);
    }

    @NotNull
    public static DdlInfo newDropIndex(
            @Nullable String tableName,
            @Nullable String indexName,
            boolean uniqueIndex,
            boolean affectedIndex,
            @NotNull String ddl) {
        return new DdlInfo(tableName, indexName, uniqueIndex, false, true, affectedIndex, ddl);
    }

    @NotNull
    public static DdlInfo newCustom(@Nullable String tableName, @Nullable String indexName, @NotNull String ddl) {
        return new DdlInfo(tableName, indexName, null, null, null, null, ddl);
    }

    @Nullable
    public String matchesAny(
            boolean createIndexes,
            @NotNull Collection<String> skipCreateMasks,
            @NotNull Collection<String> skipDeleteMasks) {

        // With index creation off, plain index creates and drops are skipped outright, but unique
        // or affected indexes still go through the mask checks. Custom statements never take this
        // branch because both their create and drop flags read false.
        if (!createIndexes && !isUniqueIndex() && !isAffectedIndex() && (isCreateIndex() || isDropIndex())) {
            return "<db-create-indexes=false>";
        } else if (isCreateIndex()) {
            return matchesAny(skipCreateMasks);
        } else if (isDropIndex()) {
            return matchesAny(skipDeleteMasks);
        } else {
            return null;
        }
    }

    @Nullable
    public String matchesAny(@NotNull Collection<String> masks) {
        // Without both names there is no table.index path to match, so such a statement is never
        // skipped by masks.
        if (tableName == null || indexName == null) {
            return null;
        }
        final String indexPath = String.format("%s.%s", DBUtil.toSafeCase(tableName), DBUtil.toSafeCase(indexName));
        for (String mask : masks) {
            // A mask of the form table.CONSTRAINT skips every unique index of that table; the
            // suffix is checked case-sensitively on the raw mask. The dot after the table name
            // keeps a table named ORD from matching ORDERS.CONSTRAINT. Non-unique indexes fall
            // through to the ordinary pattern match below.
            if (mask.endsWith(".CONSTRAINT") && DBUtil.toSafeCase(mask).startsWith(DBUtil.toSafeCase(tableName) + ".")) {
                if (isUniqueIndex()) {
                    return "<CONSTRAINT>";
                }
            }
            // Both mask and path pass through DBUtil.toSafeCase first, and the first mask in
            // iteration order that matches wins. AntPathMatcher's default separator is '/', so the
            // whole table.index string is one segment and * can span the dot.
            if (new AntPathMatcher().match(DBUtil.toSafeCase(mask), indexPath)) {
                return mask;
            }
        }
        return null;
    }

    @Nullable
    public String getTableName() {
        return tableName;
    }

    @Nullable
    public String getIndexName() {
        return indexName;
    }

    public boolean isUniqueIndex() {
        return Boolean.TRUE.equals(uniqueIndex);
    }

    public boolean isCreateIndex() {
        return Boolean.TRUE.equals(createIndex);
    }

    public boolean isDropIndex() {
        return Boolean.TRUE.equals(dropIndex);
    }

    public boolean isAffectedIndex() {
        return Boolean.TRUE.equals(affectedIndex);
    }

    @NotNull
    public String getDdl() {
        return ddl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        DdlInfo ddlInfo = (DdlInfo) o;
        return Objects.equals(tableName, ddlInfo.tableName) &&
                Objects.equals(indexName, ddlInfo.indexName) &&
                Objects.equals(uniqueIndex, ddlInfo.uniqueIndex) &&
                Objects.equals(createIndex, ddlInfo.createIndex) &&
                Objects.equals(dropIndex, ddlInfo.dropIndex) &&
                Objects.equals(affectedIndex, ddlInfo.affectedIndex) &&
                Objects.equals(ddl, ddlInfo.ddl);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableName, indexName, uniqueIndex, createIndex, dropIndex, affectedIndex, ddl);
    }

    @Override
    public String toString() {
        return String.format("%s[%s.%s] %s", getClass().getSimpleName(), tableName, indexName, ddl);
    }
}
