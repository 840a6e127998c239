/*
 * Describes a franchise data request as a requestData element: the kind of data requested and an
 * optional date range. Values are set through setters rather than a constructor. Both date bounds
 * start null and stay null unless set, so a request may have an open start, an open end, or no
 * range at all.
 */
package resto.franchise.dto;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.utils.DateUtils;

@XmlRootElement(name = "requestData")
@XmlAccessorType(XmlAccessType.FIELD)
public class FranchiseRequestDataDto {

    /**
     * There is no initial value, so requestType is null until setRequestType or JAXB assigns it,
     * despite the NotNull mark.
     */
    @XmlElement(name = "requestType")
    @NotNull
    private FranchiseRequestDataType requestType;

    @Nullable
    private Date dateFrom = null;

    @Nullable
    private Date dateTo = null;

    @NotNull
    public FranchiseRequestDataType getRequestType() {
        return requestType;
    }

    public void setRequestType(@NotNull FranchiseRequestDataType requestType) {
        this.requestType = requestType;
    }

    @Nullable
    public Date getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(@Nullable Date dateFrom) {
        // Both setters store the result of DateUtils.copyDate, while the getters return the stored
        // field directly.
        this.dateFrom = DateUtils.copyDate(dateFrom);
    }

    @Nullable
    public Date getDateTo() {
        return dateTo;
    }

    public void setDateTo(@Nullable Date dateTo) {
        this.dateTo = DateUtils.copyDate(dateTo);
    }
}
