/*
 * Data of the outside courier service delivering an order, as delivery plugins send it: the
 * service's id and name and the courier's name, phone and comment.
 */
package resto.frontDelivery.dto;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class DeliveryExternalCourierServiceDataDto {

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

    @ConstructorWithoutArgs(publicInSharp = true)
    public DeliveryExternalCourierServiceDataDto() {
    }

    @Nullable
    public String getServiceId() {
        return serviceId;
    }

    @Nullable
    public String getServiceName() {
        return serviceName;
    }

    @Nullable
    public String getCourierName() {
        return courierName;
    }

    @Nullable
    public String getCourierPhone() {
        return courierPhone;
    }

    @Nullable
    public String getCourierComment() {
        return courierComment;
    }
}
