/*
 * Kind of object a front asks the server to create: an employee attendance, or an entity sent by
 * value.
 */
package resto.frontnet;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum ObjectType {
    EMPLOYEE_ATTENDANCE,
    BY_VALUE
}
