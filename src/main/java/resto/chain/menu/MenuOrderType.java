/*
 * What a menu order does with a menu position: adds, changes or deletes it.
 */
package resto.chain.menu;

import resto.db.DataClass;

@DataClass
public enum MenuOrderType {
    ADDED,
    CHANGED,
    DELETED
}
