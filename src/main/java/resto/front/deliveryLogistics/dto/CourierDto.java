/*
 * Describes a courier for the delivery logistics requests: a name, an id, optional working hours
 * and an integer rating. Every write of a Date, from the constructor or a setter, goes through
 * DateUtils.copyDate. The getters return the stored Date objects. Both
 * AssignCouriersToOrdersRequestDto and CourierComeBackTimeRequestDto hold instances of this type.
 */
package resto.front.deliveryLogistics.dto;

import java.util.Date;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.utils.DateUtils;

@DataClass
public class CourierDto {

    /**
     * The constructor is protected, so only subclasses and classes in this package can create an
     * empty instance. That instance has a null name and id and a rating of 0.
     */
    @ConstructorWithoutArgs
    protected CourierDto() {}

    /**
     * Either working-hours bound may be null, and nothing checks that startWorkingHours comes
     * before endWorkingHours. The rating accepts any int with no range enforced.
     */
    public CourierDto(@org.jetbrains.annotations.NotNull String name, @org.jetbrains.annotations.NotNull Guid id, Date startWorkingHours, Date endWorkingHours, int rating) {
        this.name = name;
        this.id = id;
        this.startWorkingHours = DateUtils.copyDate(startWorkingHours);
        this.endWorkingHours = DateUtils.copyDate(endWorkingHours);
        this.rating = rating;
    }

    @NotNull
    @org.jetbrains.annotations.NotNull
    private String name;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Guid id;

    @Nullable
    private Date startWorkingHours;

    @Nullable
    private Date endWorkingHours;

    /**
     * Рейтинг курьера
     */
    private int rating;

    @org.jetbrains.annotations.NotNull
    public String getName() {
        return name;
    }

    public void setName(@org.jetbrains.annotations.NotNull String name) {
        this.name = name;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getId() {
        return id;
    }

    public void setId(@org.jetbrains.annotations.NotNull Guid id) {
        this.id = id;
    }

    @Nullable
    public Date getStartWorkingHours() {
        return startWorkingHours;
    }

    public void setStartWorkingHours(@Nullable Date startWorkingHours) {
        this.startWorkingHours = DateUtils.copyDate(startWorkingHours);
    }

    @Nullable
    public Date getEndWorkingHours() {
        return endWorkingHours;
    }

    public void setEndWorkingHours(@Nullable Date endWorkingHours) {
        this.endWorkingHours = DateUtils.copyDate(endWorkingHours);
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }
}
