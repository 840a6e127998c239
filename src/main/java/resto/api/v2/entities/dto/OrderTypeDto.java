/*
 * Carries an order type out to API clients, adding its service type and default flag to the common
 * entity data set up by the base class. The public constructor copies these from an internal order
 * type and converts the service type through the enum mapping. The protected no-argument
 * constructor exists for serializers, which read and write the fields directly in both JSON and
 * XML.
 */
package resto.api.v2.entities.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;

import resto.back.sales.OrderType;

/**
 * Тип заказа.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
@XmlAccessorType(XmlAccessType.NONE)
public class OrderTypeDto extends EntityDto {

    /**
     * Тип сервиса, к которому привязан тип заказов.
     */
    @XmlElement
    private OrderServiceTypeDto orderServiceType;

    /**
     * Признак того, что тип заказа назначен по умолчанию для выбранного типа сервиса.
     */
    @XmlElement
    @NotNull
    private Boolean defaultForServiceType = Boolean.FALSE;

    // Default constructor for serialization routines.
    protected OrderTypeDto() {}

    /**
     * Конструктор из внутренней сущности.
     * @param orderType Внутренняя сущность, отображаемая в DTO данного класса.
     */
    public OrderTypeDto(OrderType orderType) {
        // The base constructor takes the entity first, before the two fields specific to this
        // class are filled in.
        super(orderType);
        // Throws the API exception if the entity's service type has no mapped constant, so
        // construction fails rather than leaving the field unset.
        this.orderServiceType = OrderServiceTypeDto.convertToDto(orderType.getOrderServiceType());
        // Replaces the FALSE default with the entity's value.
        this.defaultForServiceType = orderType.getDefaultForServiceType();
    }

    public OrderServiceTypeDto getOrderServiceType() {
        return orderServiceType;
    }

    public void setOrderServiceType(OrderServiceTypeDto orderServiceType) {
        this.orderServiceType = orderServiceType;
    }

    /**
     * Getters and setters are invisible to Jackson and JAXB here, so they never change the
     * serialized names; those come from the annotated fields.
     */
    public @NotNull Boolean isDefaultForServiceType() {
        return this.defaultForServiceType;
    }

    public void setDefaultForServiceType(@NotNull Boolean defaultForServiceType) {
        this.defaultForServiceType = defaultForServiceType;
    }

}
