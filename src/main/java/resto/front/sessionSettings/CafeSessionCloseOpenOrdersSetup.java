/*
 * What closing a cash session does with orders still open: it is refused, or all open orders are
 * transferred to the next session.
 */
package resto.front.sessionSettings;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableEnum;

@DataClassEntityField
public enum CafeSessionCloseOpenOrdersSetup implements LocalizableEnum {
    FORBID_CLOSE,
    TRANSFER_ALL
}
