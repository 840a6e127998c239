/*
 * Carries one row of a counteragent balance report: the account, an optional counteragent and
 * department, and the remaining sum. The same fields are exposed to JAXB for XML and to Jackson
 * for JSON, with explicit property names. Instances are either built whole through the
 * four-argument constructor or created empty by a binder and filled through the setters.
 */
package resto.api.v2.report.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.math.BigDecimal;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlAccessorType(value = XmlAccessType.NONE)
public class CounteragentBalanceReportItemDto {

    /** Счет */
    @XmlElement
    @JsonProperty(value = "account")
    @NotNull
    UUID account;
    /** Контрагент */
    @XmlElement
    @JsonProperty(value = "counteragent")
    @Nullable
    UUID counteragent;

    /** Подразделение */
    @XmlElement
    @JsonProperty(value = "department")
    @Nullable
    UUID department;

    /** Остаток */
    @XmlElement
    @JsonProperty(value = "sum")
    @NotNull
    BigDecimal sum;

    protected CounteragentBalanceReportItemDto() {
        //For jaxb
        this.account = null;
        this.department = null;
        this.sum = null;
    }

    /**
     * No null checks are made, and the JetBrains annotations are not enforced at runtime, so
     * callers must supply the account and the sum themselves.
     */
    public CounteragentBalanceReportItemDto(@NotNull UUID account, @Nullable UUID counteragent, @Nullable UUID department, @NotNull BigDecimal sum) {
        this.account = account;
        this.counteragent = counteragent;
        this.department = department;
        this.sum = sum;
    }

    @NotNull
    public UUID getAccount() {
        return account;
    }

    public void setAccount(@NotNull UUID account) {
        this.account = account;
    }

    @Nullable
    public UUID getCounteragent() {
        return counteragent;
    }

    public void setCounteragent(@Nullable UUID counteragent) {
        this.counteragent = counteragent;
    }

    @Nullable
    public UUID getDepartment() {
        return department;
    }

    public void setDepartment(@Nullable UUID department) {
        this.department = department;
    }

    @NotNull
    public BigDecimal getSum() {
        return sum;
    }

    public void setSum(@NotNull BigDecimal sum) {
        this.sum = sum;
    }

    /**
     * MoreObjects prints all four fields by name and keeps null values, so an absent counteragent
     * shows as null.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("account", account)
            .add("counteragent", counteragent)
            .add("department", department)
            .add("sum", sum)
            .toString();
    }
}
