/*
 * Guest's opinion of a delivery: the order, a comment and the marks given for survey items.
 */
package resto.iikonet.survey;

import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A guest's opinion of one delivery, held as given: nothing here checks the marks against survey
 * items or the delivery id against any order.
 */
public class DeliveryOpinion {
    @NotNull
    private final UUID deliveryId;
    @Nullable
    private final String comment;
    @NotNull
    private final List<DeliveryOpinionMark> marks;

    /**
     * The marks list is stored by reference, so later changes the caller makes to it also show
     * through getMarks.
     */
    public DeliveryOpinion(@NotNull UUID deliveryId, @Nullable String comment, @NotNull List<DeliveryOpinionMark> marks) {
        this.deliveryId = deliveryId;
        this.comment = comment;
        this.marks = marks;
    }

    @NotNull
    public UUID getDeliveryId() {
        return deliveryId;
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    @NotNull
    public List<DeliveryOpinionMark> getMarks() {
        return marks;
    }

    /** Mark given for one survey item. */
    public static class DeliveryOpinionMark {
        @NotNull
        private final UUID surveyItemId;
        /**
         * Stored as given with no range check, so a negative or very large mark is kept unchanged.
         */
        private final int mark;

        public DeliveryOpinionMark(@NotNull UUID surveyItemId, int mark) {
            this.surveyItemId = surveyItemId;
            this.mark = mark;
        }

        @NotNull
        public UUID getSurveyItemId() {
            return surveyItemId;
        }

        public int getMark() {
            return mark;
        }
    }
}
