/*
 * Describes one delivery order for logistics: its number and Guid, the address, an optional
 * courier Guid, a required delivery time, a weight and an optional predicted time. The two Date
 * setters pass their argument through DateUtils.copyDate before storing it. The constructor and
 * the getters hand over the Date reference unchanged, so a Date given to the constructor is the
 * same object the getter later returns.
 */
package resto.front.deliveryLogistics.dto;

import java.util.Date;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.Guid;
import resto.utils.DateUtils;

/**
 * DTO-объект для заказа
 */
@DataClass
public class OrderDto {
    /**
     * The primitive fields number and weight default to 0 under the no-arg constructor, so an
     * unset value cannot be told apart from a real zero.
     */
    private int number;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Guid id;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private LogisticAddressDto address;
    @Nullable
    private Guid courierId;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date deliveryTime;
    private double weight;
    /**
     * This field is nullable, and setPredictedTime(null) still calls DateUtils.copyDate, so that
     * method receives null in this case.
     */
    @Nullable
    private Date predictedTime;

    public OrderDto() {
    }

    public OrderDto(int number, @org.jetbrains.annotations.NotNull Guid id, @org.jetbrains.annotations.NotNull LogisticAddressDto address, @Nullable Guid courierId, @org.jetbrains.annotations.NotNull Date deliveryTime, double weight, @Nullable Date predictedTime) {
        this.number = number;
        this.id = id;
        this.address = address;
        this.courierId = courierId;
        this.deliveryTime = deliveryTime;
        this.weight = weight;
        this.predictedTime = predictedTime;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }


    @org.jetbrains.annotations.NotNull
    public LogisticAddressDto getAddress() {
        return address;
    }

    public void setAddress(@org.jetbrains.annotations.NotNull LogisticAddressDto address) {
        this.address = address;
    }

    @Nullable
    public Guid getCourierId() {
        return courierId;
    }

    public void setCourierId(@Nullable Guid courierId) {
        this.courierId = courierId;
    }

    @org.jetbrains.annotations.NotNull
    public Date getDeliveryTime() {
        return deliveryTime;
    }

    public void setDeliveryTime(@org.jetbrains.annotations.NotNull Date deliveryTime) {
        this.deliveryTime = DateUtils.copyDate(deliveryTime);
    }

    @org.jetbrains.annotations.NotNull
    public Guid getId() {
        return id;
    }

    public void setId(@org.jetbrains.annotations.NotNull Guid id) {
        this.id = id;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    @Nullable
    public Date getPredictedTime() {
        return predictedTime;
    }

    public void setPredictedTime(@Nullable Date predictedTime) {
        this.predictedTime = DateUtils.copyDate(predictedTime);
    }
}
