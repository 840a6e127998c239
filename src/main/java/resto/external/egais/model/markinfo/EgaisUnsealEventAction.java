/*
 * What a front unseal event does: opens (unseals) a container, which writes its contents off, or
 * cancels an earlier unseal, which takes the write-off back.
 */
package resto.external.egais.model.markinfo;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum EgaisUnsealEventAction {

    /**
     * Вскрытие тары
     */
    UNSEAL,

    /**
     * Отмена вскрытия
     */
    CANCEL
}
