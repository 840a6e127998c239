/*
 * Overrides, on one TransactionType constant, the defaults its main group gives: whether its
 * transactions are replicated and editable, which of their fields a user may edit, and further
 * groups the type also belongs to. Read by reflection from the constant's field when the enum is
 * initialized.
 */
package resto.back.accounting;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import resto.utils.adapters.BooleanEnum;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@interface TransactionTypeSettings {

    /** NULL leaves the main group's value. */
    BooleanEnum replicated() default BooleanEnum.NULL;

    /** NULL leaves the main group's value. */
    BooleanEnum editable() default BooleanEnum.NULL;

    /** Empty leaves the main group's fields; a single empty string means no field is editable. */
    String[] editableFields() default {};

    TransactionTypeGroup[] additionalGroups() default {};
}
