/*
 * The survey items sent to the cloud service.
 */
package resto.iikonet.survey;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class SurveyItemsInfo {
    @NotNull
    private final List<SurveyItemInfo> surveyItems;

    public SurveyItemsInfo(@NotNull List<SurveyItemInfo> surveyItems) {
        this.surveyItems = surveyItems;
    }
}
