/*
 * Kinds of EDI systems: the built-in internal one, the Kontur provider exchanged over FTP, external
 * systems that talk through the REST API, and a system left unspecified.
 */
package resto.edi.systems;

import resto.db.DataClassEntityField;

/**
 * Тип EDI-системы
 */
@DataClassEntityField
public enum EdiSystemType {

    /**
     * Внутренняя EDI-система
     */
    INTERNAL_EDI_SYSTEM,

    /**
     * Контур.EDI (обмен файлами через FTP)
     */
    KONTUR_EDI_SYSTEM,

    /**
     * Внешняя EDI-система, работающая через API
     */
    EXTERNAL_EDI_SYSTEM,

    /**
     * EDI-система не указана
     */
    UNSPECIFIED_EDI_SYSTEM
}
