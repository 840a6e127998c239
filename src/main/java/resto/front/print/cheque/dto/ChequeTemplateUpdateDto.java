/*
 * Carries one template edit: the template value and whether it should become a main template.
 * validate adds an error, naming the template, when a template is flagged main while marked
 * deleted. A template that is deleted but not main, or main and not deleted, passes.
 */
package resto.front.print.cheque.dto;

import javax.validation.constraints.NotNull;

import resto.db.ByValue;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.front.print.cheque.ChequeTemplate;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

@DataClass
public class ChequeTemplateUpdateDto implements Validatable {
    /**
     * createOrUpdateTemplates reads this flag after saving, and there it sets a template as main
     * only when the template is not deleted.
     */
    private boolean isMain;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private ByValue<ChequeTemplate> chequeTemplateByValue;

    @ConstructorWithoutArgs
    protected ChequeTemplateUpdateDto() {
    }

    public ChequeTemplateUpdateDto(boolean isMain, @org.jetbrains.annotations.NotNull ByValue<ChequeTemplate> chequeTemplateByValue) {
        this.isMain = isMain;
        this.chequeTemplateByValue = chequeTemplateByValue;
    }

    public boolean isMain() {
        return isMain;
    }

    public void setMain(boolean main) {
        isMain = main;
    }

    @org.jetbrains.annotations.NotNull
    public ByValue<ChequeTemplate> getChequeTemplateByValue() {
        return chequeTemplateByValue;
    }

    public void setChequeTemplateByValue(@org.jetbrains.annotations.NotNull ByValue<ChequeTemplate> chequeTemplateByValue) {
        this.chequeTemplateByValue = chequeTemplateByValue;
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        // Both conditions must hold for the error, so a deleted template that is not main passes.
        if (isMain && chequeTemplateByValue.value().isDeleted()) {
            info.error(
                    String.format(
                            LocalizationUtil.getMessage(RestoServerErrors.PatternIsBothRemoteAndMain),
                            chequeTemplateByValue.value().getName()
                    )
            );
        }
    }
}
