/*
 * Holds one replication setup: its direction, the departments with a phase shift for each, the
 * replicated class descriptions, user event types, schedule and start date. Class lookups go
 * through a lazily built index over the supported descriptions, and every method that changes the
 * class list resets that index so it is rebuilt on the next lookup. setDepartments edits
 * membership but leaves new entries without a phase shift. Shifts are assigned only by
 * refreshDepartmentSpecific, which spreads them over the schedule's interval in list order.
 */
package resto.replication;

import com.google.common.collect.Lists;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.MultiDepartmentableEntity;
import resto.chain.monitoring.SynchroEntity;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.ObsoleteFields;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.db.metadata.ClassResolver;
import resto.delivery.terminal.DeliveryTerminal;
import resto.event.UserEvent;
import resto.index.ClassMultiMap;
import resto.utils.DateUtils;
import resto.utils.Exceptions;
import resto.utils.Named;
import resto.utils.collect.CollectionsUtil;

/**
 * Конфигурация репликации: режим, подразделения, реплицируемые классы и расписание.
 */
@DataClass
@RootCachedEntity(loader = PersistedEntityLoader.class)
@ObsoleteFields("description")
public class ReplicationConfig extends PersistedEntity implements MultiDepartmentableEntity, Named {
    /**
     * Call-center departments sort first (-1 before 1), then by Named.COMPARATOR; setDepartments
     * uses this order when it rebuilds the entries.
     */
    public static final Comparator<DepartmentEntity> DEPARTMENT_SPECIFIC_COMPARATOR = Comparator
        .<DepartmentEntity>comparingInt(d -> d.isCallCenter() ? -1 : 1)
        .thenComparing(Named.COMPARATOR);

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String name;

    /**
     * Holds one entry per department, and its order matters because refreshDepartmentSpecific
     * assigns phase shifts by position.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<ReplicationConfigDepartmentSpecific> departmentSpecific = new ArrayList<>();

    /**
     * Направление, в котором производится репликация
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private ReplicationMode replicationMode;

    /**
     * Описания реплицируемых классов
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<ClassDescription> classes = new ArrayList<>();

    /**
     * Null means the index is stale; getDescriptionIndex rebuilds it on demand. It is transient,
     * so it is never persisted.
     */
    @Transient
    @Nullable
    private transient ClassMultiMap<ClassDescription> descriptionsIndex = null;

    /**
     * Набор типов пользовательских событий для репликации
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Set<String> eventsToReplicate = new LinkedHashSet<>();

    /**
     * Расписание репликации.
     */
    @Updatable
    private ReplicationSchedule replicationSchedule = new ReplicationSchedule();

    /**
     * Дата начала репликации; null - не задана
     */
    @Updatable
    @DefaultNull
    @Nullable
    private Date dateFrom;

    /**
     * Leaves name and mode null despite their NotNull annotations, so their getters return null
     * until setters run; the id is a freshly generated Guid.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected ReplicationConfig() {
        super(Guid.next());
        this.name = null;
        this.replicationMode = null;
    }

    public ReplicationConfig(Guid id) {
        super(id);
        // конфигурация для тестов
        this.name = "Test config";
        this.replicationMode = ReplicationMode.OUTGOING;
    }

    public ReplicationConfig(@org.jetbrains.annotations.NotNull Guid id, @org.jetbrains.annotations.NotNull String name,
            @org.jetbrains.annotations.NotNull ReplicationMode replicationMode) {
        super(id);
        this.name = name;
        this.replicationMode = replicationMode;
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public String getName() {
        return name;
    }

    public void setName(@org.jetbrains.annotations.NotNull String name) {
        this.name = name;
    }

    /**
     * Every entry is replaced by a copy with a new phase shift rather than changed in place. With
     * no interval, every shift is midnight, meaning zero. With an interval and an empty list,
     * nothing changes. Example: a one-hour interval and 4 departments give shifts of 00:00, 00:15,
     * 00:30 and 00:45.
     */
    public void refreshDepartmentSpecific() {
        // Обновляем данные phaseShift
        List<ReplicationConfigDepartmentSpecific> newSpecifics = new ArrayList<>();
        LocalTime spreadInterval = replicationSchedule.getSpreadInterval();
        if (spreadInterval == null) { // Интервал не задан, задаём всем нулевой сдвиг
            departmentSpecific.forEach(ds -> newSpecifics.add(ds.withPhaseShift(LocalTime.MIDNIGHT)));
            departmentSpecific = newSpecifics;
        } else if (!departmentSpecific.isEmpty()){ // Интервал задан, распределяем по нему
            // The interval is divided by the department count, then rounded down to a multiple of
            // DateUtils.NANOS_PER_MILLI. The last shift, (n-1)*step, therefore stays below the
            // interval and never wraps past midnight.
            long stepNanos = spreadInterval.toNanoOfDay() / departmentSpecific.size() / DateUtils.NANOS_PER_MILLI * DateUtils.NANOS_PER_MILLI;
            LocalTime phaseShift = LocalTime.MIDNIGHT;
            for (ReplicationConfigDepartmentSpecific oldSpecific : departmentSpecific) {
                newSpecifics.add(oldSpecific.withPhaseShift(phaseShift));
                phaseShift = phaseShift.plusNanos(stepNanos);
            }
            departmentSpecific = newSpecifics;
        }
    }

    @org.jetbrains.annotations.NotNull
    public List<ReplicationConfigDepartmentSpecific> getDepartmentSpecific() {
        return departmentSpecific;
    }

    public void setDepartmentSpecific(@org.jetbrains.annotations.NotNull List<ReplicationConfigDepartmentSpecific> departmentSpecific) {
        this.departmentSpecific = departmentSpecific;
    }

    /**
     * Возвращает идентификаторы всех подразделений, ассоциированных с текущей конфигурацией напрямую.
     *
     * @return Идентификаторы подразделений, ассоциированных с текущей конфигурацией (не null).
     */
    @org.jetbrains.annotations.NotNull
    public Set<Guid> getDepartmentIds() {
        // Keeps the order of departmentSpecific, and duplicate ids collapse into one.
        Set<Guid> departments = new LinkedHashSet<>();
        departmentSpecific.stream()
            .map(ReplicationConfigDepartmentSpecific::getDepartmentId)
            .forEach(departments::add);
        return departments;
    }

    /**
     * Возвращает все подразделения, ассоциированные с текущей конфигурацией напрямую.
     *
     * @return Все подразделения, ассоциированные с текущей конфигурацией (не null).
     */
    @Override
    @org.jetbrains.annotations.NotNull
    public Set<DepartmentEntity> getDepartments() {
        // Each id is resolved through EntityManager, and ids that resolve to null are dropped, so
        // the result can be smaller than getDepartmentIds.
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        Set<DepartmentEntity> departments = new LinkedHashSet<>();
        departmentSpecific.stream()
            .map(ReplicationConfigDepartmentSpecific::getDepartmentId)
            .map(id -> em.get(DepartmentEntity.class, id))
            .filter(Objects::nonNull)
            .forEach(departments::add);
        return departments;
    }

    /**
     * Задаёт набор ассоциированных с конфигурацией подразделений.
     *
     * @param newDepartments Набор подразделений (не null).
     */
    @Override
    public void setDepartments(@org.jetbrains.annotations.NotNull Set<DepartmentEntity> newDepartments) {
        // When departments are only removed, the surviving entries keep their phase shifts. If any
        // department is added, the whole list is rebuilt from newDepartments in
        // DEPARTMENT_SPECIFIC_COMPARATOR order with no shifts. Example: existing {A,B}, new {A,C}:
        // B is removed, C is still new, so the list becomes [A,C] with null shifts. Existing
        // {A,B}, new {A}: only B is removed and A keeps its shift.
        Set<Guid> newDepartmentIds = new HashSet<>(EntityUtil.getEntitiesIds(newDepartments));
        // Удаляем подразделения, отсутствующие в новом наборе
        departmentSpecific.removeIf(ds -> !newDepartmentIds.contains(ds.getDepartmentId()));
        // Исключаем уже имеющиеся подразделения из новых
        departmentSpecific.forEach(ds -> newDepartmentIds.remove(ds.getDepartmentId()));
        // Если остались новые подразделения, пересобираем специфику для всех подразделений
        if (!newDepartmentIds.isEmpty()) {
            departmentSpecific = newDepartments.stream()
                .sorted(DEPARTMENT_SPECIFIC_COMPARATOR)
                .map(Entity::getId)
                .map(ReplicationConfigDepartmentSpecific::new)
                .collect(Collectors.toList());
        }
    }

    @org.jetbrains.annotations.NotNull
    public ReplicationMode getReplicationMode() {
        return replicationMode;
    }

    public void setReplicationMode(@org.jetbrains.annotations.NotNull ReplicationMode replicationMode) {
        this.replicationMode = replicationMode;
    }

    @Nullable
    public Date getLastSyncDateOf(SynchroEntity syncStatus) {
        // The result depends on the current mode, which decides which date of the sync status
        // applies.
        return replicationMode.getLastSyncDateOf(syncStatus);
    }

    /**
     * Очищает набор реплицируемых классов и событий
     */
    public void cleanupClasses() {
        // Goes through setClasses so the lookup index is reset as well.
        this.setClasses(Collections.emptyList());
        this.eventsToReplicate = new LinkedHashSet<>();
    }

    /**
     * Заполняет набор реплицируемых классов и событий из репозитория метаданных
     */
    public void refreshClasses() {
        ReplicationMetadataRepository repository = RestoServiceLocator.get(ReplicationMetadataRepository.class);
        // The mode at the time of the call selects the metadata. The event types are copied into a
        // new set rather than shared with the repository's config.
        this.setClasses(repository.getMetadata(replicationMode).getClasses());
        this.eventsToReplicate = new LinkedHashSet<>(repository.getUserEventReplicationConfig().getEventsToReplicate());
    }

    /**
     * Заполняет набор реплицируемых классов push-метаданными из репозитория
     */
    public void refreshPushClasses() {
        ReplicationMetadataRepository repository = RestoServiceLocator.get(ReplicationMetadataRepository.class);
        // Unlike refreshClasses, this leaves eventsToReplicate unchanged.
        this.setClasses(repository.getPushMetadata().getClasses());
    }

    public List<ClassDescription> getClasses() {
        // возвращаем копию, чтобы изменения внутреннего списка не отражались на результате
        return Collections.unmodifiableList(Lists.newArrayList(classes));
    }

    public List<ClassDescription> getSupportedClasses() {
        // A null or empty class list throws instead of returning an empty list. Because
        // getDescriptionIndex calls this, any class lookup on an unfilled config fails with
        // RestoException.
        if (!CollectionUtils.isEmpty(classes)) {
            List<ClassDescription> result = new ArrayList<>();
            for (ClassDescription description : classes) {
                if (description.isSupportedClass()) {
                    result.add(description);
                }
            }
            return result;
        } else {
    	    throw RestoException.format("ReplicationConfig is not initialized: field 'classes' is empty: %s", this);
        }
    }

    /**
     * Copies the input into a new mutable list, which addClassDescription and
     * removeClassDescription need, and drops the index so it matches the new list.
     */
    public void setClasses(Iterable<ClassDescription> classes) {
        this.descriptionsIndex = null;
        this.classes = Lists.newArrayList(classes);
    }

    public ReplicationSchedule getReplicationSchedule() {
        return replicationSchedule;
    }

    public void setReplicationSchedule(ReplicationSchedule replicationSchedule) {
        this.replicationSchedule = replicationSchedule;
    }

    @Nullable
    public Date getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(Date dateFrom) {
        this.dateFrom = DateUtils.copyDate(dateFrom);
    }

    @org.jetbrains.annotations.NotNull
    public ClassDescription getDescriptionForClass(Class<? extends CachedEntity> replicatedClass) {
        // Throws the exception from Exceptions.illegalArgument when neither the index nor the
        // UserEvent fallback gives a description.
        ClassDescription description = tryGetDescriptionForClass(replicatedClass);
        if (description == null) {
            throw Exceptions.illegalArgument("Class description not found: %s", replicatedClass);
        } else {
            return description;
        }
    }

    /**
     * Возвращает описание для класса или null, если такого описания не существует
     */
    @Nullable
    public ClassDescription tryGetDescriptionForClass(Class<? extends CachedEntity> replicatedClass) {
        // If the index has nothing, the class is a UserEvent subtype, and some event types are
        // set, a new description for UserEvent itself is returned. That description is built on
        // each call and never added to classes.
        ClassDescription description = getDescriptionIndex().getFirst(replicatedClass);
        if (description == null && UserEvent.class.isAssignableFrom(replicatedClass) && !eventsToReplicate.isEmpty()) {
            // все *user* события реплицируем единым классом
            return new ClassDescription(UserEvent.class);
        } else {
            return description;
        }
    }

    /**
     * Only descriptions that report isSupportedClass are indexed, keyed by the class that
     * ClassResolver resolves, so lookups never find unsupported descriptions.
     */
    private ClassMultiMap<ClassDescription> getDescriptionIndex() {
        if (descriptionsIndex == null) {
            ClassMultiMap<ClassDescription> index = ClassMultiMap.newInstance();
            ClassResolver classResolver = RestoServiceLocator.get(ClassResolver.class);
            for (ClassDescription description : getSupportedClasses()) {
                index.add(description.getReplicatedClass(classResolver), description);
            }
            descriptionsIndex = index;
        }
        return descriptionsIndex;
    }

    /**
     * Сбрасывает индекс описаний классов; он будет перестроен при следующем обращении
     */
    public void dropDescriptionsIndex() {
        descriptionsIndex = null;
    }

    public void addClassDescription(ClassDescription classDescription) {
        // The index is reset before the list changes so the next lookup sees the added
        // description.
        descriptionsIndex = null;
        classes.add(classDescription);
    }

    private void removeClassDescription(ClassDescription classDescription) {
        // Removal matches by equals and drops only the first matching description.
        descriptionsIndex = null;
        classes.remove(classDescription);
    }

    @org.jetbrains.annotations.NotNull
    public Set<String> getEventsToReplicate() {
        // Returns the live set, so changes made by a caller apply to this config directly.
        return eventsToReplicate;
    }

    /**
     * Адаптирует конфигурацию для обратной совместимости:
     * при исходящей репликации не из колл-центра удаляет описание класса DeliveryTerminal.
     *
     * @param rmsDepartment - текущее подразделение
     * @param mode          - режим репликации
     */
    public void adjustBackCompatibility(DepartmentEntity rmsDepartment, ReplicationMode mode) {
        // Applies only to a department that is not a call center, in OUTGOING mode.
        // getDescriptionForClass throws if DeliveryTerminal has no supported description, so a
        // second call on the same config fails once the description is gone.
        if (!rmsDepartment.isCallCenter() && mode == ReplicationMode.OUTGOING) {
            ClassDescription deliveryTerminalClassDescription = getDescriptionForClass(DeliveryTerminal.class);
            removeClassDescription(deliveryTerminalClassDescription);
        }
    }

    @Override
    protected String toStringOverride() {
        // Prints counts of classes and event types rather than their contents.
        return String.format(
            "ReplicationConfig[%s]{name=%s, mode=%s, classes=%d, eventsTypes=%d}",
            getId(),
            getName(),
            replicationMode,
            CollectionsUtil.tryGetSize(classes),
            CollectionsUtil.tryGetSize(eventsToReplicate)
        );
    }
}
