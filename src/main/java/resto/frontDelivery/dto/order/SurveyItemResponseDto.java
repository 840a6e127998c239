/*
 * Captures one survey answer as a data object: the constructor copies the answered item's id and
 * its integer mark out of a SurveyItemResponse, and the two getters only read those values back.
 */
package resto.frontDelivery.dto.order;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;
import resto.db.Guid;
import resto.front.survey.SurveyItemResponse;

@DataClass
public class SurveyItemResponseDto {
    private Guid surveyItemId;

    private int mark;

    /**
     * The protected no-argument form leaves the item id null and the mark zero.
     */
    protected SurveyItemResponseDto() {
    }

    public SurveyItemResponseDto(@NotNull SurveyItemResponse surveyItemResponse)
    {
        this.surveyItemId = surveyItemResponse.getSurveyItem().getId();
        this.mark = surveyItemResponse.getMark();
    }

    public Guid getSurveyItemId() {
        return surveyItemId;
    }

    public int getMark() {
        return mark;
    }
}
