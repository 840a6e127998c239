/*
 * One value of a day in the sales and product expense reports of the v1 API: the day (formatted
 * with DateUtils.DATE_FORMAT), the value and, when the report is detailed by dish, the dish name
 * and product id.
 */
package resto.api.v1.report.dto;

import java.math.BigDecimal;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;

@XmlRootElement(name = "dayDishValue")
@XmlAccessorType(XmlAccessType.NONE)
public class DayDishValue {
    @XmlElement
    private String date;

    @XmlElement
    private BigDecimal value;

    @XmlElement
    @Nullable
    private String productName;

    @XmlElement
    @Nullable
    private UUID productId;

    @ConstructorWithoutArgs
    protected DayDishValue() {
    }

    public DayDishValue(String date, BigDecimal value, @Nullable String productName, @Nullable UUID productId) {
        this.date = date;
        this.value = value;
        this.productName = productName;
        this.productId = productId;
    }
}
