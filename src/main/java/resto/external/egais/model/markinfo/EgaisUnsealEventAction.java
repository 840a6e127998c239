/*
 * What a front unseal event does: opens (unseals) a container, which writes its contents off, or
 * cancels an earlier unseal, which takes the write-off back.
 */
package resto.external.egais.model.markinfo;

import resto.db.DataClassEntityField;
import resto.db.hibernate.type.EnumeratedAsString;

@DataClassEntityField
public enum EgaisUnsealEventAction implements EnumeratedAsString {

    /**
     * Вскрытие тары
     */
    UNSEAL,

    /**
     * Отмена вскрытия
     */
    CANCEL
}
