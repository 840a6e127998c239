/*
 * Builds a header view of a TreeMenuChangeDocument. The constructor copies the id and document
 * number, resolves a display short name and converts the validity dates to LocalDate. The schedule
 * and the two dates stay settable afterwards. Both constructors leave the three final fields
 * non-null.
 */
package resto.chain.menu.dto;

import java.time.LocalDate;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.menu.TreeMenuChangeDocument;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.DateUtils;
import resto.utils.time.PeriodScheduleInfo;

@DataClass
public class TreeMenuChangeDocumentHeaderDto {

    @NotNull
    private final Guid id;

    @NotNull
    private final String documentNumber;

    @NotNull
    private final String shortName;

    /**
     * Persisted through the XML type named here, configured by the given parameter values; null
     * means the document has no schedule, which also picks the default short name in the
     * document-based constructor.
     */
    @Type(type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {@Parameter(name = "className", value = "SimplePriceListDto"),
                    @Parameter(name = "fieldName", value = "schedule")})
    @DefaultNull
    @Nullable
    private PeriodScheduleInfo schedule;

    @DefaultNull
    @Nullable
    private LocalDate dateFrom;

    @DefaultNull
    @Nullable
    private LocalDate dateTo;

    protected TreeMenuChangeDocumentHeaderDto() {
        this.id = Guid.next();
        this.shortName = "";
        this.documentNumber = "";
    }

    public TreeMenuChangeDocumentHeaderDto(@NotNull TreeMenuChangeDocument document) {
        id = document.getId();
        documentNumber = document.getDocumentNumber();

        // A blank short name (null, empty or whitespace only, per StringUtils.isBlank) is replaced
        // by a localized name. With no schedule it is the default price-list name; otherwise it is
        // a pattern filled with the schedule's name and the document number.
        if (StringUtils.isBlank(document.getShortName())) {
            shortName = (document.getSchedule() == null) ?
                    LocalizationUtil.getMessage(RestoServerResources.MenuChangeDocumentDefaultPriceListName) :
                    LocalizationUtil.getMessage(
                            RestoServerResources.MenuChangeDocumentTimeBasedPriceListNamePattern,
                            document.getSchedule().getName(),
                            document.getDocumentNumber());

        } else {
            shortName = document.getShortName();
        }

        schedule = document.getSchedule();
        dateFrom = DateUtils.toLocalDate(document.getDateFrom());
        dateTo = DateUtils.toLocalDate(document.getDateTo());
    }

    @NotNull
    public Guid getId() {
        return id;
    }

    @NotNull
    public String getDocumentNumber() {
        return documentNumber;
    }

    @NotNull
    public String getShortName() {
        return shortName;
    }

    @Nullable
    public PeriodScheduleInfo getSchedule() {
        return schedule;
    }

    public void setSchedule(@Nullable PeriodScheduleInfo schedule) {
        this.schedule = schedule;
    }

    @Nullable
    public LocalDate getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(@Nullable LocalDate dateFrom) {
        this.dateFrom = dateFrom;
    }

    @Nullable
    public LocalDate getDateTo() {
        return dateTo;
    }

    public void setDateTo(@Nullable LocalDate dateTo) {
        this.dateTo = dateTo;
    }
}
