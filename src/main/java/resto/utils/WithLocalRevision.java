/*
 * Gives entities a two-part local revision, revision then revision part, and orders them
 * lexicographically on that pair, both in the shared comparator and in the strict comparisons
 * against a given pair.
 */
package resto.utils;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

public interface WithLocalRevision {
    Comparator<WithLocalRevision> LOCAL_REVISION_COMPARATOR = Comparator
            .comparingInt(WithLocalRevision::getRevision)
            .thenComparing(WithLocalRevision::getRevisionPart);

    int getRevision();

    void setRevision(int revision);

    int getRevisionPart();

    void setRevisionPart(int revisionPart);

    /**
     * Revision decides first and the part only on a tie: revision 5 part 2 is greater than 5, 1
     * and lesser than 6, 0, while an equal pair is neither.
     */
    static boolean isGreaterThan(@NotNull WithLocalRevision entity, int revision, int revisionPart) {
        return entity.getRevision() > revision
                || (entity.getRevision() == revision && (entity.getRevisionPart() > revisionPart));
    }

    static boolean isLesserThan(@NotNull WithLocalRevision entity, int revision, int revisionPart) {
        return entity.getRevision() < revision
                || (entity.getRevision() == revision && (entity.getRevisionPart() < revisionPart));
    }
}
