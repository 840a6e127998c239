/*
 * Result of validating a user before saving: SUCCESS or the rule the user breaks.
 */
package resto.front;

import resto.db.DataClass;

@DataClass
public enum UserValidationType {
    SUCCESS,
    EMPLOYEE_MAIN_ROLE_IS_NULL,
    PIN_CODE_TOO_SHORT,
    BIRTHDAY_IN_THE_FUTURE_ERROR,
    BAD_GLN_FORMAT,
    GLN_NOT_UNIQUE_ERROR,
    USER_NAME_NOT_UNIQUE_ERROR,
    CODE_NOT_UNIQUE_ERROR,
    LOGIN_NOT_UNIQUE_ERROR,
    CARD_NUMBER_NOT_UNIQUE_ERROR,
    PIN_CODE_NOT_UNIQUE_ERROR,
    PART_OF_PIN_CODE_NOT_UNIQUE_ERROR
}
