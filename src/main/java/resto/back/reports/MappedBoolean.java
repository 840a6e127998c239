/*
 * An enum constant that stands for a boolean value, so a boolean report field can show the
 * enum's constants instead of true and false.
 */
package resto.back.reports;

import com.google.common.base.Function;

public interface MappedBoolean {

    Function<MappedBoolean, Boolean> FUNCTION_BOOLEAN_VALUE = MappedBoolean::getBooleanValue;

    /**
     * Булево значение, которому соответствует константа.
     */
    Boolean getBooleanValue();
}
