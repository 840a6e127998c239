/*
 * Lists the kinds of EGAIS query parameter. Each constant carries a short code string that getCode
 * returns.
 */
package resto.external.egais.model.entities;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;
import resto.localization.enums.LocalizableName;

@DataClass
public enum EgaisQueryParameter implements LocalizableName {
    /**
     * Запрос по коду
     */
    BY_CODE("КОД"),
    /**
     * Запрос информации по СИО
     */
    BY_FSRAR_ID("СИО"),
    /**
     * Запрос информации по ИНН
     */
    BY_INN("ИНН"),
    /**
     * Запрос информации по форме2
     */
    BY_FORM2("ФОРМА2"),
    /**
     * Запрос информации по общепиту
     */
    BY_CATERING("ОБЩЕПИТ"),
    /**
     * Запрос организации по WbRegID
     */
    BY_WB_REG_ID("WBREGID");

    @NotNull
    private String code;

    EgaisQueryParameter(@NotNull String code) {
        this.code = code;
    }

    @NotNull
    public String getCode() {
        return code;
    }

    /**
     * An enum constant exists once per class loader, so setCode changes the code for every user of
     * that constant for the rest of the run.
     */
    public void setCode(@NotNull String code) {
        this.code = code;
    }
}
