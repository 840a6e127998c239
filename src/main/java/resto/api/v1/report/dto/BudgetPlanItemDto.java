/*
 * One day of the monthly income plan report of the v1 API: the planned value and its value type,
 * both null for a day without a budget record, and the day (formatted with DATE_FORMAT).
 */
package resto.api.v1.report.dto;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.Nullable;

import resto.back.reports.budget.BudgetPlanItemValueType;
import resto.db.ConstructorWithoutArgs;

@XmlRootElement(name = "budgetPlanItem")
@XmlAccessorType(XmlAccessType.NONE)
public class BudgetPlanItemDto {
    @XmlElement
    @Nullable
    private BigDecimal planValue;

    @XmlElement
    private String date;

    @XmlElement
    @Nullable
    private BudgetPlanItemValueType valueType;

    @ConstructorWithoutArgs
    protected BudgetPlanItemDto() {
    }

    public BudgetPlanItemDto(@Nullable BigDecimal planValue, String date, @Nullable BudgetPlanItemValueType valueType) {
        this.planValue = planValue;
        this.date = date;
        this.valueType = valueType;
    }
}
