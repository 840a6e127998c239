/*
 * What a stop-list setter from a front does with its item: save or update it, replace every item of
 * the same key with it, or delete it.
 */
package resto.frontnet.stopList;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum StopListSetterByItemMode {
    SAVE_OR_UPDATE_ITEM,
    REPLACE_ALL_WITH_ITEM,
    DELETE_ITEM
}
