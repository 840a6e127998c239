/*
 * Holds the space-usage figures of one database table and decides whether compacting it is
 * worthwhile. The raw unused percentage comes from the unused and total byte counts. The adjusted
 * percentage subtracts the space that the FILLFACTOR leaves free on purpose, and that result is
 * compared with a fixed threshold. The compaction SQL is then chosen from the clustered flag.
 * Identity, used by equals, hashCode and the cyclic key hash, rests only on the schema and table
 * names, so two snapshots of the same table count as equal.
 */
package resto.db.upgrade;

import com.google.common.base.MoreObjects;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;

/**
 * Данные о месте, занимаемом таблицей.
 * Данные могут помочь принять решение, нужно ли сжимать эту таблицу
 * и каким образом это лучше сделать.
 */
public class TableUsageInfo implements CyclicKey {

  /**
   * A percentage. hasFreeSpace needs the adjusted unused share to be strictly above it, so exactly
   * 10.0 does not qualify.
   */
  private static final double HEAP_FREE_SIZE_THRESHOLD = 10.0;

  public TableUsageInfo(
      @NotNull String schemaName,
      @NotNull String tableName,
      boolean clustered,
      int fillFactor,
      long rowCount,
      long sizeTotalBytes,
      long sizeDataBytes,
      long sizeUnusedBytes) {

    this.schemaName = schemaName;
    this.tableName = tableName;
    this.clustered = clustered;
    this.fillFactor = fillFactor;
    this.rowCount = rowCount;
    this.sizeTotalBytes = sizeTotalBytes;
    this.sizeDataBytes = sizeDataBytes;
    this.sizeUnusedBytes = sizeUnusedBytes;
  }

  @Override
  public int getKeyHashCode() {
    return hashCode();
  }

  /**
   * Команда для сжатия таблицы: CLUSTER для кластеризованной таблицы,
   * VACUUM FULL ANALYZE для прочих.
   */
  @NotNull
  public String getSqlCommand() {
    // The schema and table names are inserted as they are, with no quoting.
    final String command =
        clustered ? String.format("CLUSTER %s.%s", schemaName, tableName) : String.format("VACUUM FULL ANALYZE %s.%s", schemaName, tableName);

    return command;
  }

  /**
   * Стоит ли очистить место, занятое таблицей и снизить её размер?
   * Для кластеризованных таблиц это означает вызов команды CLUSTER.
   * Для прочих таблиц это означает вызов команды VACUUM FULL ANALYZE.
   */
  public boolean hasFreeSpace() {
    // For example, total 1000 bytes, unused 250 and fill factor 90 give raw 25, adjusted 15, and
    // 15 > 10 returns true.
    return getSizeUnusedPercentAdjusted() > HEAP_FREE_SIZE_THRESHOLD;
  }

  /**
   * Процент свободного места в таблице. Учитывает FILLFACTOR. Нижняя граница — 0.
   */
  public double getSizeUnusedPercentAdjusted() {
    // A fill factor of 0 or 100 means no reserved space. Any other value reserves 100 - fillFactor
    // percent, so 70 reserves 30.
    final double
        factorPercent =
        0 == fillFactor || 100 == fillFactor ? 0 : 100. - fillFactor,
        sizePercent =
        getSizeUnusedPercentRaw();

    // This clamps the result at zero when the free space is no more than the fill factor reserves
    // anyway.
    if (sizePercent < factorPercent) {
      return 0;
    } else {
      return sizePercent - factorPercent;
    }
  }

  /**
   * Процент свободного места в таблице
   */
  public double getSizeUnusedPercentRaw() {
    // An empty or unknown total size yields 0 instead of dividing by zero.
    if (0 == sizeTotalBytes) {
      return 0;
    } else {
      // Multiplying by 100.0 first makes the division floating-point, so 250 of 1000 gives 25.0
      // rather than a truncated integer.
      return 100.0 * sizeUnusedBytes / sizeTotalBytes;
    }
  }

  @NotNull
  public String getSchemaName() {
    return schemaName;
  }

  @NotNull
  public String getTableName() {
    return tableName;
  }

  public int getFillFactor() {
    return fillFactor;
  }

  public long getRowCount() {
    return rowCount;
  }

  public long getSizeTotalBytes() {
    return sizeTotalBytes;
  }

  public long getSizeDataBytes() {
    return sizeDataBytes;
  }

  public long getSizeUnusedBytes() {
    return sizeUnusedBytes;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o != null && getClass() == o.getClass()) {
      TableUsageInfo that = (TableUsageInfo) o;
      // Sizes, row counts and flags are ignored, which keeps this consistent with hashCode.
      return schemaName.equals(that.schemaName) && tableName.equals(that.tableName);
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // Only the two name fields are hashed, matching equals.
    return Objects.hash(new Object[]{schemaName, tableName});
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).
        add("schemaName", schemaName).
        add("tableName", tableName).
        add("clustered", clustered).
        add("fillFactor", fillFactor).
        add("rowCount", rowCount).
        add("sizeTotalBytes", sizeTotalBytes).
        add("sizeDataBytes", sizeDataBytes).
        add("sizeUnusedBytes", sizeUnusedBytes).
        toString();
  }

  /**
   * This leaves empty names and zero sizes, so the raw percentage is 0 and hasFreeSpace is false.
   */
  @ConstructorWithoutArgs
  protected TableUsageInfo() {
    this.schemaName = "";
    this.tableName = "";
    this.clustered = false;
    this.fillFactor = 0;
    this.rowCount = 0L;
    this.sizeTotalBytes = 0L;
    this.sizeDataBytes = 0L;
    this.sizeUnusedBytes = 0L;
  }

  @NotNull
  private final String schemaName;
  @NotNull
  private final String tableName;
  private final boolean clustered;
  private final int fillFactor; // 0 means defaults
  private final long rowCount;
  private final long sizeTotalBytes;
  private final long sizeDataBytes;
  private final long sizeUnusedBytes;
}
