/*
 * Version of the rules an assembly chart was written under: charts made before 7.0 treat sized
 * items the old way and are checked for it; new charts are V_7_0.
 */
package resto.back.store;

import resto.db.DataClassEntityField;
import resto.db.hibernate.type.EnumeratedAsString;

@DataClassEntityField
public enum AssemblyChartVersionCompatibility implements EnumeratedAsString {
    V_5_0,
    V_7_0
}
