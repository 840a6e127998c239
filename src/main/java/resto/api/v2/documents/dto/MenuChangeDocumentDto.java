/*
 * Builds the API view of a menu change document. It does not extend AbstractDocumentDto: its
 * incoming date is a LocalDate taken from the business day, and its items are flattened. Each
 * source item expands into one item DTO per department, and the DTOs are numbered consecutively
 * across the whole document. JSON binds to fields only, and null fields are omitted.
 */
package resto.api.v2.documents.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

import resto.api.v2.entities.dto.PeriodScheduleDto;
import resto.chain.menu.TreeMenuChangeDocument;
import resto.chain.menu.TreeMenuChangeDocumentItem;
import resto.utils.DateUtils;

@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE
)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MenuChangeDocumentDto {
    private UUID id;
    private LocalDate dateIncoming;
    private String documentNumber;
    private DocumentStatusDto status;
    @Nullable
    private String comment;
    @Nullable
    private String shortName;
    /**
     * Boxed Boolean, copied as is, so it may be null.
     */
    private Boolean deletePreviousMenu;
    /**
     * The converting constructor does not set this, since it fills schedule instead.
     */
    @Nullable
    private UUID scheduleId;
    @Nullable
    private PeriodScheduleDto schedule;
    private LocalDate dateTo;
    private List<MenuChangeDocumentItemDto> items;

    protected MenuChangeDocumentDto() {
    }

    public MenuChangeDocumentDto(TreeMenuChangeDocument document) {
        id = document.getId().toUUID();
        // Uses the document's business day, which is why this field is a LocalDate rather than a
        // timestamp.
        dateIncoming = document.getBizDay();

        documentNumber = document.getDocumentNumber();
        status = DocumentStatusDto.of(document.getStatus());
        comment = document.getComment();

        shortName = document.getShortName();
        deletePreviousMenu = document.getDeletePreviousMenu();
        // Wrapped only when a schedule exists. Otherwise the field stays null and NON_NULL leaves
        // it out of the JSON.
        schedule = document.getSchedule() == null
                ? null
                : new PeriodScheduleDto(document.getSchedule()
        );
        dateTo = DateUtils.toLocalDate(document.getDateTo());
        // A lambda cannot reassign a local variable, so this holder serves as the running counter;
        // getAndIncrement hands out 0, 1, 2 and so on.
        final AtomicInteger num = new AtomicInteger(0);
        // Sorting by num first makes the numbering follow source order. For example, item 1 with
        // departments A and B, then item 2 with department C, give DTOs 0 (1/A), 1 (1/B) and 2
        // (2/C). An item with no departments adds nothing and uses no number.
        items = document.getItems().stream()
                .sorted(Comparator.comparingInt(TreeMenuChangeDocumentItem::getNum))
                .flatMap(tmcdItem -> tmcdItem.getDepartments().stream()
                        .map(dep -> new MenuChangeDocumentItemDto(tmcdItem, dep, num.getAndIncrement())))
                .collect(Collectors.toList());

    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public LocalDate getDateIncoming() {
        return dateIncoming;
    }

    public void setDateIncoming(LocalDate dateIncoming) {
        this.dateIncoming = dateIncoming;
    }

    public String getDocumentNumber() {
        return documentNumber;
    }

    public void setDocumentNumber(String documentNumber) {
        this.documentNumber = documentNumber;
    }

    public DocumentStatusDto getStatus() {
        return status;
    }

    public void setStatus(DocumentStatusDto status) {
        this.status = status;
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    public void setComment(@Nullable String comment) {
        this.comment = comment;
    }

    @Nullable
    public String getShortName() {
        return shortName;
    }

    public void setShortName(@Nullable String shortName) {
        this.shortName = shortName;
    }

    public Boolean getDeletePreviousMenu() {
        return deletePreviousMenu;
    }

    public void setDeletePreviousMenu(Boolean deletePreviousMenu) {
        this.deletePreviousMenu = deletePreviousMenu;
    }

    @Nullable
    public UUID getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(@Nullable UUID scheduleId) {
        this.scheduleId = scheduleId;
    }

    @Nullable
    public PeriodScheduleDto getSchedule() {
        return schedule;
    }

    public void setSchedule(@Nullable PeriodScheduleDto schedule) {
        this.schedule = schedule;
    }

    public LocalDate getDateTo() {
        return dateTo;
    }

    public void setDateTo(LocalDate dateTo) {
        this.dateTo = dateTo;
    }

    public List<MenuChangeDocumentItemDto> getItems() {
        return items;
    }

    public void setItems(List<MenuChangeDocumentItemDto> items) {
        this.items = items;
    }
}
