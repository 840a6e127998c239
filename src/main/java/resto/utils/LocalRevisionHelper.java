/*
 * Packs an int revision and an int revision part into one long as revision times 10^9 plus the
 * part, and unpacks it again with division and remainder. trimRevisionPart keeps parts within
 * 0..999,999,999 so they fit the low nine decimal digits, and parts set on entities are forced to
 * be at least 1. Entities are ordered by revision, then by part. cropBatchByRevisionPart shortens
 * a sorted batch so that it does not end partway through a run of entities sharing the same
 * revision part.
 */
package resto.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.utils.collect.CollectionsUtil;

public class LocalRevisionHelper {

  /**
   * Used for revision fields in entity with local revision
   */
  public static final long REVISION_PART_CAP = 1_000_000_000L; // 2^31 = ~2.1 * 10^9


  /**
   * Trim local part of revision value by capping it to the maximum allowed value of 9 decimal digits.
   * <p>
   * This is necessary to compose two integer revisions into a single {@link java.math.BigInteger BigInteger-like}
   * value.
   * <p>
   * The result is never less than {@code minRevisionPart}.
   */
  @SuppressWarnings("SameParameterValue")
  public static int trimRevisionPart(int revisionPart, int minRevisionPart) {
    // To avoid odd behaviour should mathematically incorrect value be passed, cases when revisionPart equals
    // Integer.MIN_VALUE are treated specially.
    int normalizedRevisionPart = (revisionPart == Integer.MIN_VALUE) ? revisionPart + 1 : revisionPart;
    //noinspection NumericCastThatLosesPrecision
    return Math.toIntExact(Math.max(minRevisionPart, Math.abs(normalizedRevisionPart) % REVISION_PART_CAP));
  }

  public static int extractRevision(long localRevision) {
    // Java division truncates toward zero, so 5,000,000,123 gives 5 and -5,000,000,123 gives -5;
    // toIntExact throws ArithmeticException when the quotient exceeds the int range.
    return Math.toIntExact(localRevision / REVISION_PART_CAP);
  }

  public static int extractRevisionPart(long localRevision) {
    // For 5,000,000,123 this gives 123; negative longs give a negative or zero remainder.
    return Math.toIntExact(localRevision % REVISION_PART_CAP);
  }

  /**
   * @param entity - entity with local revision
   * @return local revision value of the entity. Local revision is interpreted as a single {@link java.math.BigInteger
   * BigInteger-like} number.
   */
  public static long getLocalRevision(@NotNull WithLocalRevision entity) {
    return getLocalRevision(entity.getRevision(), entity.getRevisionPart());
  }

  public static long getLocalRevision(int revision, int revisionPart) {
    // Multiplying by the long cap avoids int overflow: revision 7 with part 1,234,567,890 trims the
    // part to 234,567,890 and yields 7,234,567,890, while part -42 becomes 42.
    return revision * REVISION_PART_CAP + LocalRevisionHelper.trimRevisionPart(revisionPart, 0);
  }

  /**
   * Update revision part of entity to give it unique id valid for replication
   *
   * @param entity - entity with local revision
   */
  public static void updateRevisionPart(@NotNull WithLocalRevision entity) {
    // The hash code of a newly generated Guid serves as the source for the new part.
    updateRevisionPart(entity, Guid.next().hashCode());
  }

  /**
   * Update revision part of entity with the provided value. Provided value might be truncated to a valid
   * once.
   *
   * @param entity       - entity with local revision
   * @param revisionPart - new revision part
   */
  public static void updateRevisionPart(@NotNull WithLocalRevision entity, int revisionPart) {
    // The minimum of 1 keeps a stored part from being 0: a value of 2,000,000,000 leaves remainder
    // 0 and is stored as 1.
    entity.setRevisionPart(LocalRevisionHelper.trimRevisionPart(revisionPart, 1));
  }

  /**
   * Compares two entity revisions. The entity with bigger local revision will be greater than another.
   *
   * @return comparison of two entities with local revisions
   */
  public static int compareLocalRevisions(@NotNull WithLocalRevision entity1, @NotNull WithLocalRevision entity2) {
    // This compares stored parts untrimmed, so it agrees with getLocalRevision only while stored
    // parts lie within 0..999,999,999.
    int cmp = Integer.compare(entity1.getRevision(), entity2.getRevision());
    if (cmp == 0) {
      // compare second revisions (fires in case of collision)
      cmp = Integer.compare(entity1.getRevisionPart(), entity2.getRevisionPart());
    }
    return cmp;
  }

  /**
   * If a collection contains more entities than the provided limit, these entities are cropped to the last one
   * that differs in revision part from its predecessor. If the last entity does not differ — empty list is returned.
   *
   * @param entities  assumed to be sorted in revision order
   * @param batchSize upper bound, will be exceeded if there is no such entity
   * @return a cropped view of the list if it contains more entities than the limit and the last one has an entity
   * with a different revision part. Otherwise returns the list as is.
   */
  @NotNull
  public static <T extends WithLocalRevision> List<T> cropBatchByRevisionPart(@NotNull List<T> entities, int batchSize) {
    // The input must be sorted by revision; the result is a subList view backed by the input list.
    int index = entities.size() - 1;

    // Cropping by walking back is tried only when the list holds more than batchSize entities and
    // its last two share a revision part.
    if (index >= batchSize && entities.get(index).getRevisionPart() == entities.get(index - 1).getRevisionPart()) {
      int maxPart = entities.get(index).getRevisionPart();
      int currentPart = maxPart;
      // Walks back to the last entity whose part differs from the final one; with batchSize 3 and
      // parts [1,2,3,3,3] it stops at index 1.
      while (index > 0 && maxPart == currentPart) {
        index--;
        currentPart = entities.get(index).getRevisionPart();
      }
      // Every entity shares one part, so there is no boundary to crop at.
      if (index == 0 && maxPart == currentPart) {
        return Collections.emptyList();
      }
    }

    // Continuing the example, index 1 gives [1,2]; for batchSize 3 and parts [1,2,3,4] index is 3,
    // equal to batchSize, so [1,2,3] is returned.
    return entities.subList(0, index + (index == batchSize ? 0 : 1));
  }


  /**
   * @return last local revision of collection or order or default revision if collection is empty
   */
  @NotNull
  public static <T extends WithLocalRevision> Long getLastLocalRevision(@NotNull Collection<T> entities,
                                                                        @NotNull Long defaultRevision) {
    // Returns the local revision of the element CollectionsUtil.lastOf picks, so the collection's
    // iteration order decides which one counts as last.
    return entities.isEmpty() ? defaultRevision : LocalRevisionHelper.getLocalRevision(CollectionsUtil.lastOf(entities));
  }
}
