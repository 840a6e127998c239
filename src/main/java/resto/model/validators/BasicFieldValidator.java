/*
 * Decides whether a field edit is acceptable: both sides of a FieldChangeInfo go through the same
 * projection function and are compared with Objects.equals. Only a CHANGED entry whose projections
 * differ yields an error, and its text comes from the message function. validate relies on
 * isChanged, so the projection alone defines what counts as a difference.
 */
package resto.model.validators;

import java.util.Objects;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

import resto.model.ChangeStatus;
import resto.model.FieldInfo;
import resto.model.ValidationInfo;
import resto.model.compare.FieldChangeInfo;

/**
 * <p>Базовый валидатор для полей. Выполняет сравнение значений для полей и дает ошибку, если они разные.</p>
 * <p>Преобразование исходного значение из {@link resto.model.FieldInfo} задается функцией {@code validatedValueFunc},
 * сообщение об ошибке формируется функцией {@code errorMessageFunc}, которой передается вся информация о сверяемых
 * полях {@link resto.model.compare.FieldChangeInfo}.</p>
 *
 * @see resto.model.compare.FieldChangeInfo
 */
public class BasicFieldValidator implements ModelItemValidator<FieldChangeInfo> {
    /** Функция, выбирающая значение для валидации (с учетом особенностей сравнения). */
    @NotNull
    private final Function<FieldInfo, Object> validatedValueFunc;
    /** Функция, создающая сообщение об ошибке валидации. */
    @NotNull
    private final Function<FieldChangeInfo, String> errorMessageFunc;

    public BasicFieldValidator(
            @NotNull Function<FieldInfo, Object> validatedValueFunc,
            @NotNull Function<FieldChangeInfo, String> errorMessageFunc) {
        this.validatedValueFunc = validatedValueFunc;
        this.errorMessageFunc = errorMessageFunc;
    }

    /**
     * Сравнение значений исходных полей с учетом значения для валидации. При расхождении сведений возвращается
     * {@link ValidationInfo#error(String)}.
     * @param fieldChangeInfo Сведения исходных полей.
     * @return Сведения о валидности исходных полей.
     */
    @Override
    public ValidationInfo validate(FieldChangeInfo fieldChangeInfo) {
        // Entries with any other status are reported valid without calling either function, so the
        // projection is never applied to them.
        if (fieldChangeInfo.getChangeStatus() == ChangeStatus.CHANGED) {
            if (isChanged(fieldChangeInfo))
                return ValidationInfo.error(errorMessageFunc.apply(fieldChangeInfo));
        }
        return ValidationInfo.valid();
    }

    @Override
    public boolean isChanged(FieldChangeInfo fieldChangeInfo) {
        // Both sides pass through validatedValueFunc before comparison, so values it maps alike
        // count as unchanged; for example, a projection that lower-cases text makes "Abc" and
        // "abc" equal. Two null projections are also equal.
        return !Objects.equals(validatedValueFunc.apply(fieldChangeInfo.getCurrentItemInfo()),
                validatedValueFunc.apply(fieldChangeInfo.getNewItemInfo()));
    }
}
