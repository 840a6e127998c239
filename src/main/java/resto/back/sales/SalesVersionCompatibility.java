/*
 * Version of the sales data format an order payment event or an item sale event was written in.
 * Events sent by fronts that predate the field are stamped V_8_6; events created now are V_8_7.
 */
package resto.back.sales;

import resto.db.DataClassEntityField;
import resto.db.hibernate.type.EnumeratedAsString;

@DataClassEntityField
public enum SalesVersionCompatibility implements EnumeratedAsString {
    V_8_6,
    V_8_7
}
