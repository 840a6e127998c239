/*
 * A survey item sent to the cloud service: its id, what it rates and its question.
 */
package resto.iikonet.survey;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

public class SurveyItemInfo {
    @NotNull
    private final UUID id;
    @NotNull
    private final SurveyType type;
    private final String question;

    public SurveyItemInfo(@NotNull UUID id, @NotNull SurveyType type, String question) {
        this.id = id;
        this.type = type;
        this.question = question;
    }
}
