/*
 * Data of the outside courier service that delivers an order: the service's id and name and the
 * courier's name, phone and comment. Embedded in the delivery order.
 */
package resto.front.delivery;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embeddable;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;

/**
 * Field access: Hibernate maps the five fields directly rather than through the getters and
 * setters.
 */
@Access(AccessType.FIELD)
@DataClassEntityField
@Embeddable
public class DeliveryExternalCourierServiceData {

    @Nullable
    private String serviceId;
    @Nullable
    private String serviceName;
    @Nullable
    private String courierName;
    @Nullable
    private String courierPhone;
    @Nullable
    private String courierComment;

    /**
     * Leaves all five parts null; callers fill them through the setters.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    public DeliveryExternalCourierServiceData() {
    }

    @Nullable
    public String getServiceId() {
        return serviceId;
    }

    /**
     * Setters only assign the value, with no checks; passing null clears that part.
     */
    public void setServiceId(@Nullable String serviceId) {
        this.serviceId = serviceId;
    }

    @Nullable
    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(@Nullable String serviceName) {
        this.serviceName = serviceName;
    }

    @Nullable
    public String getCourierName() {
        return courierName;
    }

    public void setCourierName(@Nullable String courierName) {
        this.courierName = courierName;
    }

    @Nullable
    public String getCourierPhone() {
        return courierPhone;
    }

    /**
     * The phone is kept as free text, with no format checked.
     */
    public void setCourierPhone(@Nullable String courierPhone) {
        this.courierPhone = courierPhone;
    }

    @Nullable
    public String getCourierComment() {
        return courierComment;
    }

    public void setCourierComment(@Nullable String courierComment) {
        this.courierComment = courierComment;
    }
}
