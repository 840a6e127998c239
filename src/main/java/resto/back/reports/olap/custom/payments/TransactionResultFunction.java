package resto.back.reports.olap.custom.payments;

import com.google.common.base.Function;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.hibernate.Property;

/**
 * Функция получения свойства из {@link TransactionInfo}.
 */
public interface TransactionResultFunction<T> extends Function<TransactionInfo, T> {
    /**
     * Требуемые свойства Hibernate.
     *
     * @return Перечисление свойств Hibernate.
     */
    @NotNull
    Collection<Property<?>> getRequiredProperties();

    /**
     * Основная функция, возвращает свойство {@code T} {@code transactionInfo}.
     *
     * @param transactionInfo Исходное состояние транзакции.
     * @return Результирующее значение свойства.
     */
    @Override
    @NotNull
    T apply(@Nullable TransactionInfo transactionInfo);
}
