/*
 * Keeps document numbering settings and per-year numbering state in the in-memory entity manager,
 * and finds both only through two indexed views attached in the constructor. Settings are keyed by
 * document type plus corporated entity and leave out deleted entries. State is keyed by document
 * type, department and year, and is created and saved the first time it is asked for. Settings
 * lookups climb the corporated-entity parent chain and fall back to the root, where default
 * settings are created if none exist. A listener attached in initialize to every document type's
 * class registers and unregisters documents around creation, update and deletion, and dispose
 * detaches it.
 */
package resto.back.documents.numbering;

import com.google.common.base.Predicates;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import net.jcip.annotations.ThreadSafe;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentType;
import resto.chain.corporation.CorporatedEntity;
import resto.chain.corporation.DepartmentEntity;
import resto.db.AbstractMemoryEntityManager;
import resto.db.CachedEntity;
import resto.db.Guid;
import resto.db.ObjectEventListener;
import resto.db.PersistedEntity;
import resto.db.Transactional;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.index.IndexedView;
import resto.utils.log4j.RestoLogger;

@ThreadSafe
public class AemDocumentNumberManager extends DocumentNumberManager {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final AbstractMemoryEntityManager entityManager;

    /**
     * One shared listener instance serves every document class, so dispose removes exactly the
     * object that initialize added.
     */
    private final ObjectEventListener<AbstractDocument<?>> documentsEventListener = new DocumentsListener();

    @Override
    protected AbstractMemoryEntityManager getEntityManager() {
        return entityManager;
    }

    /**
     * Индекс настроек нумерации по documentType + corporatedEntity (без удаленных)
     */
    private final IndexedView<DocumentNumberingSettings, IndexKey, Guid> settingsIndex
            = new DefaultIndexedView<>("DocumentNumberingSettings_indexDocumentTypeCorporatedEntity",
            (settings) -> new IndexKey(settings.getDocumentType(), settings.getCorporatedEntity()),
            IndexHashingStrategy.EQUALITY,
            (PersistedEntity input) -> ! input.isDeleted(), CachedEntity.ID.asFunction(),
            Ordering.<Guid>natural(), CachedEntity.ID.asFunction(), Ordering.<Guid>natural(), true);


    /**
     * documentType + departmentEntityId + year
     */
    private final IndexedView<DocumentNumberingState, YearIndexKey, Guid> stateIndex
            = new DefaultIndexedView<>("DocumentNumberingState_indexDocumentTypeDepartmentYear",
            (state) -> new YearIndexKey(state.getDocumentType(), state.getDepartment(), state.getYear()),
            IndexHashingStrategy.EQUALITY,
            Predicates.alwaysTrue(), CachedEntity.ID.asFunction(),
            Ordering.<Guid>natural(), CachedEntity.ID.asFunction(), Ordering.<Guid>natural(), true);

    public AemDocumentNumberManager(AbstractMemoryEntityManager entityManager, RestoProperties restoProperties) {
        super(restoProperties);
        this.entityManager = entityManager;

        // Both views must be attached before any lookup, because every getter below reads settings
        // and state only through them.
        this.entityManager.addIndexedView(DocumentNumberingSettings.class, settingsIndex);
        this.entityManager.addIndexedView(DocumentNumberingState.class, stateIndex);
    }

    @Override
    @Transactional
    public void initialize() {
        super.initialize();

        // The same listener is attached to every DocumentType's document class through the
        // rollback-aware variant of addListener.
        for (DocumentType documentType : DocumentType.values()) {
            entityManager.addListenerWithRollbacks(documentType.getDocumentClass(), documentsEventListener);
        }
    }
    
    @Override
    public void dispose() {
        // Listeners are removed before super.dispose runs, which reverses the order used in
        // initialize.
        for (DocumentType documentType : DocumentType.values()) {
            entityManager.removeListener(documentType.getDocumentClass(), documentsEventListener);
        }
        super.dispose();
    }

    /**
     * Возвращает состояние нумерации для типа, подразделения и года. Если такого состояния еще нет,
     * то создает и сохраняет его
     *
     */
    @Transactional
    @NotNull
    @Override
    protected DocumentNumberingState getState(@NotNull DocumentType type, @Nullable DepartmentEntity departmentEntity, int year) {
        YearIndexKey key = new YearIndexKey(type, departmentEntity, year);
        DocumentNumberingState state = stateIndex.getUniqueElement(key);
        // A missing state is built, saved and then added to the index explicitly. A second call in
        // the same run for the same type, department and year then finds it instead of creating a
        // duplicate.
        if (state == null) {
            state = new DocumentNumberingState(type, departmentEntity, year);
            state.save();
            stateIndex.add(state);
        }

        return state;
    }

    @Override
    void clear() {
        // Each key set is copied before the loop because the entries are deleted while it runs.
        // The asserts rely on each key still mapping to exactly one element.
        for (YearIndexKey indexKey : Lists.newArrayList(stateIndex.getKeySet())) {
            DocumentNumberingState state = stateIndex.getUniqueElement(indexKey);
            assert state != null;
            state.delete();
        }
        for (IndexKey indexKey : Lists.newArrayList(settingsIndex.getKeySet())) {
            DocumentNumberingSettings settings = settingsIndex.getUniqueElement(indexKey);
            assert settings != null;
            settings.delete();
        }
    }

    /**
     * Находит соответствующие параметры нумерации с учетом наследования
     *
     * @param documentType  тип документа
     * @param settingsScope начальная организация или подразделение, для которого ищутся параметры нумерации
     * @return найденные параметры нумерации
     */
    @Override
    @NotNull
    public DocumentNumberingSettings getSettingsWithInheritance(@NotNull DocumentType documentType, @NotNull CorporatedEntity settingsScope) {
        // найдем настройки нумерации с учетом наследования для корп. сущности
        CorporatedEntity corporatedEntity = settingsScope;
        // The loop stops at the root, the entity with no parent, without checking it, so
        // getOrCreateSettings handles the root below. For department D under parent P under root
        // R, it checks D, then P, then returns or creates R's settings.
        while (corporatedEntity.getParent() != null) {
            IndexKey key = new IndexKey(documentType, corporatedEntity);
            DocumentNumberingSettings settings = settingsIndex.getUniqueElement(key);
            if (settings != null) {
                return settings;
            }
            corporatedEntity = corporatedEntity.getParent();
        }

        // если не нашли - берем настройки корневой сущности (или создаем их по умолчанию)
        DocumentNumberingSettings settings = getOrCreateSettings(documentType, corporatedEntity);

        return settings;
    }

    /**
     * Находит соответствующие параметры нумерации для организации или подразделения
     * Если не найдено - создает под них настройки по умолчанию (без какого-либо наследования)
     *
     * @param documentType   тип документа
     * @param corporatedEntity организация или подразделение, для которого ищутся параметры нумерации
     * @return найденные параметры нумерации
     */
    @Override
    @NotNull
    public DocumentNumberingSettings getOrCreateSettings(@NotNull DocumentType documentType, @NotNull CorporatedEntity corporatedEntity) {
        IndexKey key = new IndexKey(documentType, corporatedEntity);
        DocumentNumberingSettings settings = settingsIndex.getUniqueElement(key);
        // Unlike getSettingsWithInheritance, no parent is consulted here: a missing entry creates
        // defaults for exactly this entity.
        if (settings == null) {
            settings = createDefaultSettings(documentType, corporatedEntity);
        }

        return settings;
    }

    @Override
    @NotNull
    protected DocumentNumberingSettings createDefaultSettings(DocumentType documentType, CorporatedEntity corporatedEntity) {
        DocumentNumberingSettings settings = super.createDefaultSettings(documentType, corporatedEntity);
        // Adding the defaults to the index at once makes later lookups for the same type and
        // entity return this same object rather than another default.
        settingsIndex.add(settings);
        return settings;
    }

    /** Подписка на события в БД, на которых необходимо обновлять данные об истории номеров документов */
    private class DocumentsListener implements ObjectEventListener<AbstractDocument<?>> {

        @Override
        public void onCreated(AbstractDocument<?> document) {
            // New documents are registered with the flag true, while onUpdated passes false.
            register(document, true);
        }

        // номер документа может измениться, поэтому перед обновлением снимаем регистрацию, а после сохранения регистрируем заново
        @Override
        public void onUpdating(AbstractDocument<?> document) {
            unregister(document);
        }

        @Override
        public void onUpdated(AbstractDocument<?> document) {
            // This pairs with onUpdating: the registration removed before the update is added
            // again using the document's current number.
            register(document, false);
        }

        @Override
        public void onDeleted(AbstractDocument<?> document) {
            // A deleted document's number is unregistered.
            unregister(document);
        }

        /**
         * Unloading events leave registrations untouched.
         */
        @Override
        public void onUnloading(AbstractDocument<?> entity) {
        }

        @Override
        public void onUnloaded(AbstractDocument<?> entity) {
        }
    }
}
