/*
 * Holds the number and optional series of a coupon applied to a dish, as an embeddable value
 * stored inside an owning entity and read through its fields. Two instances are equal when both
 * number and series match, with a null series matching only null. The hash is built from the same
 * pair, so instances behave consistently as map or set keys.
 */
package resto.front.order;

import com.google.common.base.MoreObjects;

import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embeddable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;

/**
 * Информация о примененном купоне на блюдо.
 */
@DataClassEntityField
@Embeddable
@Access(AccessType.FIELD)
public class OrderCouponInfo {

    /**
     * Номер купона на блюдо.
     */
    @NotNull
    private String number;

    /**
     * Серия купона на блюдо.
     */
    @Nullable
    private String series;

    /**
     * Конструктор для Hibernate.
     */
    protected OrderCouponInfo() {
        number = null;
    }

    /**
     * Конструктор.
     *
     * @param number Номер купона.
     * @param series Серия купона.
     */
    public OrderCouponInfo(@NotNull String number, @Nullable String series) {
        this.number = number;
        this.series = series;
    }

    /**
     * Возвращает номер купона.
     *
     * @return Номер купона.
     */
    @NotNull
    public String getNumber() {
        return number;
    }

    /**
     * Устанавливает номер купона.
     *
     * @param number Номер купона.
     */
    public void setNumber(@NotNull String number) {
        this.number = number;
    }

    /**
     * Возвращает серию купона.
     *
     * @return Серия купона.
     */
    @Nullable
    public String getSeries() {
        return series;
    }

    /**
     * Устанавливает серию купона.
     *
     * @param series Серия купона.
     */
    public void setSeries(@Nullable String series) {
        this.series = series;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OrderCouponInfo that = (OrderCouponInfo) o;
        // number is compared by calling equals on this instance's value, so it has to be non-null
        // here. series goes through Objects.equals and may be null on either side.
        return number.equals(that.number) &&
                Objects.equals(series, that.series);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal instances always get equal
        // hashes.
        return Objects.hash(number, series);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("number", number)
                .add("series", series)
                .toString();
    }
}
