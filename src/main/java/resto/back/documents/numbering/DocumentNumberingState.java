/*
 * Keeps the running counter used to number documents of one type for one department in one year,
 * and persists it as a cached Hibernate entity. Number generation is delegated to a
 * DocumentNumberBuilder built over this state, which reads and advances the counter through the
 * package-private setter and incrementValue. updateAutoIncrementValue raises the counter past a
 * number already taken by an existing document, and reset starts it again at 1. Every persisting
 * update stamps the modification time, and the nested Loader deletes rows clashing on year, type
 * and department before saving so the unique index is not violated.
 */
package resto.back.documents.numbering;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;

import org.hibernate.Session;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentType;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.DepartmentableEntity;
import resto.db.CachedEntity;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.Property;
import resto.db.hibernate.TypedCriteria;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Состояние счётчика номера документа.
 */
@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader=DocumentNumberingState.Loader.class)
@TableIndexes({
        // At most one counter may exist per year, document type and department; on Postgres the
        // department is coalesced to a fixed placeholder so rows with no department still collide
        // with each other instead of counting as distinct nulls.
        @TableIndex(
                name="DocumentNumberingState_key",
                postgresColumnNames = {"\"year\"", "documentType", "COALESCE(department, '00000000-0000-0000-0000-000000000000')"},
                columnNames = {"year", "documentType", "department"},
                unique = true)
})
public class DocumentNumberingState extends CachedEntity implements DepartmentableEntity {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    // Criteria properties naming the persisted fields; the Loader uses them to find rows with the
    // same key.
    public static final Property<DocumentType> DOCUMENT_TYPE = new Property<>("documentType");
    public static final Property<DepartmentEntity> DEPARTMENT = new Property<>("department");
    public static final ComparableProperty<Integer> YEAR = new ComparableProperty<>("year");

    /**
     * Тип документа, к которому относится данное состояние счётчика.
     */
    @Type(type = "resto.back.documents.DocumentTypeMapping")
    @Column(nullable = false, length = 32)
    private DocumentType documentType;

    /**
     * Текущее значение автоинкрементного счётчика.
     */
    @DefaultNumber(1)
    private int currentAutoIncrementValue = 1;

    /**
     * Время последнего изменения счётчика.
     */
    @DefaultNull
    private Date modified = new Date();

    /**
     * Отдел
     */
    @Column(nullable = true)
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    protected DepartmentEntity department;

    // The calendar year the counter belongs to, so numbering can restart with each new year.
    private int year;

    /**
     * Hibernate constructor
     */
    protected DocumentNumberingState() {
        // Defaults the year to the current one before Hibernate fills in the stored fields.
        year = DateUtils.currentYear();
    }

    /**
     * Constructor, setting current year
     */
    public DocumentNumberingState(DocumentType documentType, DepartmentEntity department) {
        // Uses the current calendar year; the three-argument constructor is for other years.
        this(documentType, department, DateUtils.currentYear());
    }

    /**
     * Constructor, setting custom year
     * 
     * @param documentType
     *            - тип документа, для которого ведется счетчик
     * @param department
     *            - department
     * @param year
     *            - year
     */
    protected DocumentNumberingState(DocumentType documentType, DepartmentEntity department, int year) {
        super(Guid.next());
        this.documentType = documentType;
        this.department = department;
        this.year = year;
    }

    public int getItemsCount() {
        return 0;
    }

    public int getCurrentAutoIncrementValue() {
        return currentAutoIncrementValue;
    }

    void setCurrentAutoIncrementValue(int currentAutoIncrementValue) {
        // Does nothing when the value is unchanged, so no update is written and the modification
        // time is not touched.
        if (this.currentAutoIncrementValue != currentAutoIncrementValue) {
            updating();
            this.currentAutoIncrementValue = currentAutoIncrementValue;
            update();
        }
    }

    @NotNull
    public String getNew(AbstractDocument<?> document) {
        // The builder works from this state's document type and counter to produce the number for
        // the given document.
        return createBuilder().buildNumber(document);
    }


    @NotNull
    public List<String> getNextNumbers(int count) {
        List<String> numbers = new ArrayList<String>();
        // One builder serves the whole batch; a count of zero or less returns an empty list.
        DocumentNumberBuilder numberBuilder = createBuilder();
        for (int i=0;i < count; i++) {
            numbers.add(numberBuilder.buildNumber());
        }
        return numbers;
    }

    @NotNull
    DocumentNumberBuilder createBuilder() {
        return new DocumentNumberBuilder(this);
    }

    /**
     * Обновляет значение автоинкрементной части номера, используя данный документ.
     * 
     * @param document
     *            документ, по которому нужно обновить счётчик
     * @see DocumentNumberBuilder#extractAutoIncrementFrom(AbstractDocument)
     */
    protected void updateAutoIncrementValue(@NotNull AbstractDocument<?> document) {
        // Raises the counter only when the document's number is at or above it: with the counter
        // at 5, a document numbered 7 moves it to 8, while one numbered 3 leaves it at 5.
        int orderNumber = createBuilder().extractAutoIncrementFrom(document);
        if (orderNumber >= getCurrentAutoIncrementValue())
            setCurrentAutoIncrementValue(orderNumber + 1);
    }


    void incrementValue() {
        // Advances by one through the setter, so the change is persisted and the modification time
        // refreshed.
        setCurrentAutoIncrementValue(getCurrentAutoIncrementValue() + 1);
    }

    public DocumentType getDocumentType() {
        return documentType;
    }

    public void setDocumentType(DocumentType old) {
        documentType = old;
    }

    public void reset() {
        // Sets the counter back to 1, the same starting value as a new record.
        setCurrentAutoIncrementValue(1);
    }

    public Date getModified() {
        return DateUtils.copyDate(modified);
    }

    public void setModified(Date modified) {
        this.modified = DateUtils.copyDate(modified);
    }

    @Override
    public void update() {
        // Every persisting change stamps the current time before delegating, so modified always
        // reflects the last counter write.
        modified = new Date();
        super.update();
    }

    @Override
    public void setDepartment(@NotNull DepartmentEntity department) {
        // Assigns the field directly without updating() and update(), unlike the counter setter.
        this.department = department;
    }

    @Override
    public DepartmentEntity getDepartment() {
        return department;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    @Override
    public String toStringOverride() {
        // Shows document type, year and current counter after the base description, e.g. "… {type,
        // 2024, 12}".
        return String.format("%s {%s, %d, %d}",
                super.toStringOverride(),
                documentType,
                year,
                getCurrentAutoIncrementValue());
    }

    // Checks if there're any records that contradict the unique index
    static class Loader extends CachingHibernateEntityLoader<DocumentNumberingState> {

        /**
         * Before saving, finds every other row with the same department, document type and year,
         * which is exactly the unique index key.
         */
        @Override
        public DocumentNumberingState updateOrMerge(@NotNull DocumentNumberingState entity) {
            Session session = HibernateSession.get();

            Collection<DocumentNumberingState> conflictingStates = Lists.newArrayList(
                    TypedCriteria.forClass(DocumentNumberingState.class)
                            .add(resto.db.Entity.ID.isNotEqualTo(entity.getId()))
                            .add(DEPARTMENT.isEqualTo(entity.getDepartment()))
                            .add(DOCUMENT_TYPE.isEqualTo(entity.getDocumentType()))
                            .add(YEAR.isEqualTo(entity.getYear()))
                            .list()
            );

            // Each clash is logged, deleted and flushed right away so the row is gone from the
            // database before the merge writes this entity.
            for (DocumentNumberingState conflictingState : conflictingStates) {
                LOG.warn.format("Deleting conflicting state: %s", conflictingState);
                session.delete(conflictingState);
                session.flush();
            }

            // With conflicts removed, the normal caching save proceeds.
            return super.updateOrMerge(entity);
        }
    }
}
