/*
 * Tracks which document numbers are already taken for each document type and calendar year, and
 * hands out new numbers through numbering states that subclasses supply. On initialize, numbers of
 * non-deleted documents dated in the current and previous year are loaded into in-memory
 * multisets. Register and unregister then adjust those counts as documents come and go, so isUsed
 * and getUsageCount answer without a database query. Number generation, auto-increment counters
 * and settings lookups all go through getState. In a chain edition it picks the department from
 * the document itself; otherwise it uses the department of the RMS hierarchy.
 */
package resto.back.documents.numbering;

import com.google.common.collect.ConcurrentHashMultiset;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Multiset;

import java.time.LocalDate;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.stub.StubDocument;
import resto.chain.corporation.CorporatedEntity;
import resto.chain.corporation.Corporation;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.config.ServerComponent;
import resto.customization.EditionManager;
import resto.db.EntityManager;
import resto.db.Transactional;
import resto.db.dbsetup.DbSetup;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.utils.DateUtils;
import resto.utils.Exceptions;

@ThreadSafe
@SuppressWarnings("SynchronizationOnLocalVariableOrMethodParameter")
public abstract class DocumentNumberManager implements ServerComponent
{
    /**
     * The key holds only type and year, with the department always null, so numbers are shared
     * across departments. Each multiset counts how many documents carry a number, so duplicates
     * are kept and show up as a count above one. Entries are created lazily by getUsedNumbers and
     * dropped only by dispose.
     */
    private final Map<YearIndexKey, Multiset<String>> usedNumbers = Collections.synchronizedMap(Maps.<YearIndexKey, Multiset<String>>newHashMap());

    protected final RestoProperties restoProperties;

    protected abstract EntityManager getEntityManager();

    protected DocumentNumberManager(RestoProperties restoProperties) {
        this.restoProperties = restoProperties;
    }

    @Override
    @Transactional
    public void initialize() {
        // Only the current and previous year are preloaded. Other years start empty and fill only
        // through register, so isUsed returns false for older numbers that were not registered
        // since startup.
        HibernateSession.execReadonly(() -> {
            int currentYear = DateUtils.currentYear();
            for (DocumentType documentType : DocumentType.values()) {
                try {
                    getUsedNumbers(documentType, currentYear).addAll(loadDocumentsNumbers(documentType, currentYear));
                    getUsedNumbers(documentType, currentYear - 1).addAll(loadDocumentsNumbers(documentType, currentYear - 1));
                } catch (RuntimeException e) {
                    // The message names the failing type, and one failing type aborts the whole
                    // initialize.
                    throw RestoException.wrap(e).format("Cannot load document numbers of type: %s", documentType);
                }
            }
        });

        if (EditionManager.getInstance().current().isChain() || !restoProperties.isEffectivelyEnableReplication()) {
            // Для сетевой редакции или при выключенной репликации - создаем общие настройки нумерации
            createGlobalSettings();
        }
    }

    /**
     * The returned settings are discarded. The loop runs only for the side effect the comment
     * above describes, which relies on the subclass lookup behind getSettings creating settings
     * that are missing.
     */
    private void createGlobalSettings() {
        for (DocumentType documentType : DocumentType.values()) {
            getSettings(documentType);
        }
    }

    public void dispose() {
        usedNumbers.clear();
    }

    /**
     * Types with their own loader use it; all others fall back to StandardNumbersLoader. For a
     * year Y the range runs from 1 January Y, inclusive, to 1 January Y+1.
     */
    private static Collection<String> loadDocumentsNumbers(DocumentType documentType, int year) {
        DocumentNumbersLoader numbersLoader = documentType.getNumbersLoader();
        if(numbersLoader == null)
            numbersLoader = new StandardNumbersLoader(documentType);

        Date dateFrom = DateUtils.toDate(LocalDate.of(year, 1, 1));
        Date dateTo = DateUtils.toDate(LocalDate.of(year + 1, 1, 1));
        Collection<String> result = numbersLoader.loadDocumentNumbers(dateFrom, dateTo);
        return result;
    }

    /**
     * @return число использований номера заглушки после регистрации
     */
    public int registerStubDocument(@NotNull StubDocument stubDocument) {
        return register(stubDocument, true);
    }

    /**
     * @return число использований номера документа после регистрации
     */
    int register(@NotNull AbstractDocument<?> document, boolean updateAutoIncrement) {
        // Stubs always pass true, so their number also advances the auto-increment counter of the
        // matching state before it is counted.
        if (updateAutoIncrement) {
            getState(document).updateAutoIncrementValue(document);
        }
        // Adds one occurrence. The returned count lets callers detect clashes: a result of 2 means
        // another document of the same type and year already holds this number.
        register(document.getType(), documentYear(document), document.getDocumentNumber(), 1);
        return getUsageCount(document);
    }

    protected void register(DocumentType type, int year, String number, int occurrences) {
        getUsedNumbers(type, year).add(number, occurrences);
    }

    /**
     * Отменяет регистрацию номера документа.
     *
     * @return число использований номера документа после отмены регистрации
     */
    int unregister(@NotNull AbstractDocument<?> document) {
        // The multiset removes at most the occurrences present, so unregistering a number that was
        // never registered leaves its count at 0 rather than going negative.
        unregister(document.getType(), documentYear(document), document.getDocumentNumber(), 1);
        return getUsageCount(document);
    }

    protected void unregister(DocumentType type, int year, String number, int occurrences) {
        getUsedNumbers(type, year).remove(number, occurrences);
    }

    /** Возвращает true, если заданный номер документа уже занят */
    public boolean isUsed(@NotNull DocumentType documentType, int year, @NotNull String docNumber) {
        return getUsedNumbers(documentType, year).contains(docNumber);
    }

    /** Возвращает, сколько раз использован номер заданного документа в году этого документа */
    int getUsageCount(@NotNull AbstractDocument<?> document) {
        Multiset<String> numbers = getUsedNumbers(document.getType(), documentYear(document));
        return numbers.count(document.getDocumentNumber());
    }

    public static int documentYear(@Nullable AbstractDocument<?> document) {
        // A null document falls back to today's year.
        LocalDate date = document != null ? DateUtils.toLocalDate(document.getDateIncoming()) : LocalDate.now();
        return date.getYear();
    }

    @Transactional
    @NotNull
    public String generateNewAndIncrement(@NotNull AbstractDocument<?> document) {
        // The number is computed first and the counter is advanced afterwards. generateNew below
        // skips the increment, so repeated generateNew calls can return the same number.
        DocumentNumberingState state = getState(document);
        String number = state.getNew(document);
        state.incrementValue();
        return number;
    }

    @Transactional
    @NotNull
    public String generateNew(@NotNull AbstractDocument<?> document) {
        return getState(document).getNew(document);
    }

    @NotNull
    public List<String> generateNew(DocumentType documentType, int count) {
        // In a chain edition the caller gets count empty strings, which keeps the list size right
        // without reserving anything. A negative count makes nCopies throw
        // IllegalArgumentException.
        if (isChain()) {
            return Collections.nCopies(count, "");
        }
        DepartmentEntity department = CorporationService.getRMSCorporatedHierarchy().getDepartment();
        return getState(documentType, department).getNextNumbers(count);
    }

    @NotNull
    DocumentNumberingState getState(@NotNull AbstractDocument<?> document) {
        DepartmentEntity fromCorporatedEntity;
        if (isChain()) {
            Collection<DepartmentEntity> departments = document.getDepartments();
            // Only a document bound to exactly one department gets that department's state. Null,
            // zero or several departments give null, the same key getGlobalState uses for the
            // state of the whole network.
            fromCorporatedEntity = departments != null && departments.size() == 1 ? Iterables.getOnlyElement(departments) : null;
        } else {
            fromCorporatedEntity = CorporationService.getRMSCorporatedHierarchy().getDepartment();
        }
        return getState(document.getType(), fromCorporatedEntity, documentYear(document));
    }

    /**
     * Возвращает состояние нумерации для всей сети
     */
    @NotNull
    DocumentNumberingState getGlobalState(@NotNull DocumentType documentType, int year) {
        return getState(documentType, null, year);
    }

    protected DocumentNumberingState getState(@NotNull DocumentType type, @Nullable DepartmentEntity departmentEntity)
    {
        // The year is always the current one, whatever the document dates. getAutoIncrementValues
        // therefore reads counters for the current year only.
        return getState(type, departmentEntity, DateUtils.currentYear());
    }

    @Transactional
    @NotNull
    protected abstract DocumentNumberingState getState(@NotNull DocumentType type, @Nullable DepartmentEntity departmentEntity, int year);

    private static boolean isChain() {
        return EditionManager.INSTANCE.current().isChain();
    }

    /** Создает настройки нумерации по умолчанию для заданного типа документа. */
    @NotNull
    protected DocumentNumberingSettings createDefaultSettings(DocumentType type, CorporatedEntity corporatedEntity) {
        DbSetup dbSetup = EditionManager.INSTANCE.current().getDbSetup();
        DocumentNumberingSettings settings = dbSetup.createDocumentNumberingDefaultSettings(corporatedEntity, type);
        return settings;
    }

    /** Возвращает true, если при переходе от старого документа к новому надо поменять номер.
     * старый документ может быть null. */
    @Transactional
    public boolean shouldNumberBeChanged(@Nullable AbstractDocument<?> oldDocument, @NotNull AbstractDocument<?> newDocument) {
        // The decision belongs to a builder from the new document's state, so the department and
        // year of the new document govern it.
        return getState(newDocument).createBuilder().shouldNumberBeChanged(oldDocument, newDocument);
    }

    public DocumentNumberingSettings getSettings(@NotNull DocumentType documentType) {
        // A chain edition looks up settings at corporation level; otherwise it uses the RMS
        // department.
        return getSettingsWithInheritance(documentType, isChain() ? CorporationService.getCorporation() : CorporationService.getRMSCorporatedHierarchy().getDepartment());
    }

    public DocumentNumberingSettings getSettings(@NotNull DocumentNumberingState state) {
        DepartmentEntity department = state.getDepartment();
        // A state without a department is treated as corporation-wide.
        return getSettingsWithInheritance(state.getDocumentType(), department != null ? department : CorporationService.getCorporation());
    }

    @NotNull
    public abstract DocumentNumberingSettings getSettingsWithInheritance(@NotNull DocumentType documentType, @NotNull CorporatedEntity corporatedEntity);

    @NotNull
    public abstract DocumentNumberingSettings getOrCreateSettings(@NotNull DocumentType documentType, @NotNull CorporatedEntity corporatedEntity);

    @Transactional
    public DocumentNumberingAutoincrementValues getAutoIncrementValues(@Nullable DepartmentEntity departmentEntity) {
        Map<DocumentType, Integer> result = Maps.newHashMap();
        for (DocumentType documentType: DocumentType.values()) {
            DocumentNumberingState state = getState(documentType, departmentEntity);
            result.put(documentType, state.getCurrentAutoIncrementValue());
        }
        // A null department is reported as the corporation. setAutoIncrementValues maps the
        // corporation back to a null department, so the round trip restores the same states.
        return new DocumentNumberingAutoincrementValues(departmentEntity != null ? departmentEntity : CorporationService.getCorporation(), result);
    }

    public void setAutoIncrementValues(@NotNull DocumentNumberingAutoincrementValues autoincrementValues) {
        // The year is fixed once, so every type is written for the same year even if the loop runs
        // across midnight at year end.
        int year = DateUtils.currentYear();
        for(Map.Entry<DocumentType, Integer> entry: autoincrementValues.getAutoincrementValuesByType().entrySet()) {
            CorporatedEntity corporatedEntity = autoincrementValues.getCorporatedEntity();
            DepartmentEntity departmentEntity;
            // The entity is the same for every entry, so an unsupported entity throws on the first
            // entry before any counter is written. An empty map skips the check entirely.
            if (corporatedEntity instanceof DepartmentEntity) {
                departmentEntity = (DepartmentEntity)corporatedEntity;
            } else if (corporatedEntity instanceof Corporation) {
                departmentEntity = null;
            } else {
                throw Exceptions.illegalArgument("Only %s and %s could have autoincrement counters, but new counter values were specified for %s", DepartmentEntity.class.getSimpleName(), Corporation.class.getSimpleName(), corporatedEntity);
            }
            setAutoIncrementValue(entry.getKey(), departmentEntity, year, entry.getValue());
        }
    }

    @Transactional
    public void setAutoIncrementValue(@NotNull DocumentType documentType, @Nullable DepartmentEntity departmentEntity, int year, int value) {
        DocumentNumberingState state = getState(documentType, departmentEntity, year);
        state.setCurrentAutoIncrementValue(value);
    }

    abstract void clear();

    @NotNull
    private Multiset<String> getUsedNumbers(@NotNull DocumentType documentType, int year) {
        YearIndexKey key = new YearIndexKey(documentType, null, year);
        synchronized (usedNumbers) {
            Multiset<String> numbers = usedNumbers.get(key);
            // The multiset is created on first access for a type and year and stored, so later
            // registrations for that key share it.
            if (numbers == null) {
                numbers = ConcurrentHashMultiset.create();
                usedNumbers.put(key, numbers);
            }
            return numbers;
        }
    }

    /**
     * In this implementation every abstract lookup returns null and clear does nothing. Only the
     * in-memory tracking of used numbers in the base class does real work, while inherited methods
     * that need a state or settings receive null.
     */
    public static class Stub extends DocumentNumberManager {
        protected Stub(RestoProperties restoProperties) {
            super(restoProperties);
        }

        @Override
        protected EntityManager getEntityManager() {
            return null;
        }

        @NotNull
        @Override
        protected DocumentNumberingState getState(@NotNull DocumentType type, @Nullable DepartmentEntity departmentEntity, int year) {
            return null;
        }

        @NotNull
        @Override
        public DocumentNumberingSettings getSettingsWithInheritance(@NotNull DocumentType documentType, @NotNull CorporatedEntity corporatedEntity) {
            return null;
        }

        @NotNull
        @Override
        public DocumentNumberingSettings getOrCreateSettings(@NotNull DocumentType documentType, @NotNull CorporatedEntity corporatedEntity) {
            return null;
        }

        @Override
        void clear() {
        }
    }

    /**
     * Fallback loader used when a document type has no loader of its own.
     */
    private static class StandardNumbersLoader implements DocumentNumbersLoader {
        DocumentType documentType;
        public StandardNumbersLoader(DocumentType documentType) {
            this.documentType = documentType;
        }

        @Override
        public Collection<String> loadDocumentNumbers(Date dateFrom, Date dateTo) {
            // Fetches only the number column for the type's document class, limited to incoming
            // dates in range and to status other than DELETED. Deleted documents therefore free
            // their numbers on the next startup.
            return HibernateUtil.fetchAll(documentType.getDocumentClass(),
                    HibernateUtil.and(
                            AbstractDocument.DATE_INCOMING.betweenIncludingLower(dateFrom, dateTo),
                            AbstractDocument.STATUS.isNotEqualTo(DocumentStatus.DELETED)),
                    AbstractDocument.DOCUMENT_NUMBER.typedValue());
        }
    }

}
