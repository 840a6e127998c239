/*
 * A persisted, root-cached layout of quick labels for a department and an optional restaurant
 * section. It maps grid positions to Guid values and also keeps page names, groups per page, and
 * search and weekday flags. getInstance finds the layout that is not deleted through
 * LoadedQuickLabelsDao, and creates one only when no section is given. The public constructors
 * save at once. setDepartment and setLabels wrap the assignment in updating() and update(). Edits
 * to a single label also stamp lastChanged. LabelPosition is the value-type map key, and its
 * equality includes a nullable day.
 */
package resto.front.setup;

import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.DepartmentableEntity;
import resto.config.RestaurantSection;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.setup.dao.LoadedQuickLabelsDao;
import resto.utils.log4j.RestoLogger;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class QuickLabels
        extends PersistedEntity
        implements DepartmentableEntity {
    public static final RestoLogger LOG = RestoLogger.getLogger(QuickLabels.class);


    @DefaultBool(false)
    @Updatable
    private boolean isDependsOnWeekDay;

    @NotNull
    @Updatable
    private List<Guid> groupsInPages = new ArrayList<>();

    @Updatable
    private boolean showSearch;

    /**
     * Null only after the no-arg persistence constructor; both public constructors set it.
     */
    @NotNull
    @Updatable
    @org.jetbrains.annotations.NotNull
    private DepartmentEntity department = null;

    @Updatable
    private RestaurantSection section;

    @NotNull
    @Updatable
    @org.jetbrains.annotations.NotNull
    private Map<LabelPosition, Guid> labels = new HashMap<>();

    @NotNull
    @Updatable
    @org.jetbrains.annotations.NotNull
    private List<String> pageNames = new ArrayList<>();

    /**
     * Set at creation and refreshed only by setLabel and removeLabel. setLabels, clearLabels and
     * the other setters leave it unchanged.
     */
    @Updatable
    private Date lastChanged = new Date();

    @ConstructorWithoutArgs
    protected QuickLabels() {
    }

    /**
     * save() is the last step, so a new instance is persisted as soon as it is built.
     */
    public QuickLabels(final Guid id, @org.jetbrains.annotations.NotNull DepartmentEntity department, @Nullable RestaurantSection section) {
        super(id);
        this.department = department;
        this.section = section;
        save();
    }

    /**
     * The section stays null, the same as passing null to the three-argument constructor.
     */
    public QuickLabels(final Guid id, @org.jetbrains.annotations.NotNull DepartmentEntity department) {
        super(id);
        this.department = department;
        save();
    }

    /**
     * Возвращает существующий объект QuickLabels для отдела и заданной секции.
     * Если секция не задана и объекта ещё нет, создаёт новый.
     *
     * @param department - отдел
     * @param section    - секция ресторана, может быть null
     * @return объект быстрых этикеток
     * @throws NullPointerException если для заданной секции объект не найден
     */
    @org.jetbrains.annotations.NotNull
    public static QuickLabels getInstance(@org.jetbrains.annotations.NotNull final DepartmentEntity department,
                                          @Nullable RestaurantSection section) {

        // With create set to true, null comes back only when no live layout exists for a non-null
        // section, so that case throws NullPointerException and names the section.
        return Objects.requireNonNull(getInstance(department, section, true),
                "New QuickLabels not created for " + section);
    }

    @Nullable
    public static QuickLabels getInstance(@org.jetbrains.annotations.NotNull final DepartmentEntity department,
                                          @Nullable RestaurantSection section, boolean create) {
        LoadedQuickLabelsDao loadedQuickLabelsDao = RestoServiceLocator.get(LoadedQuickLabelsDao.class);
        // Deleted layouts are dropped before counting, so a deleted duplicate never triggers the
        // warning below.
        List<QuickLabels> loadedQLs = loadedQuickLabelsDao.getQuickLabels(department, section).stream()
               .filter(quickLabels -> !quickLabels.isDeleted())
               .collect(Collectors.toList());

        // More than one live layout logs a warning with all their ids and returns the first in DAO
        // order. For example, ids A and B give a warning and A.
        if (loadedQLs.size() > 1) {
            LOG.warn.format("Too many QuickLabels for given department %s and section %s: %s",
                    department.getId(),
                    section == null ? "null" : section.getId(),
                    Lists.newArrayList(
                            Iterators.transform(loadedQLs.iterator(), Entity::getId)));
            return loadedQLs.get(0);
        } else if (loadedQLs.size() == 1) {
            return loadedQLs.get(0);
        } else if (loadedQLs.isEmpty() && section == null && create) {
            // The layout gets a fresh Guid, and the constructor saves it before it is returned.
            return new QuickLabels(Guid.next(), department, null);
        } else {
            return null;
        }
    }

    public boolean isDependsOnWeekDay() {
        return isDependsOnWeekDay;
    }

    public void setIsDependsOnWeekDay(boolean isDependOnWeekDay) {
        this.isDependsOnWeekDay = isDependOnWeekDay;
    }

    public List<Guid> getGroupsInPages() {
        return groupsInPages;
    }

    public void setGroupsInPages(List<Guid> groupsInPages) {
        this.groupsInPages = groupsInPages;
    }

    public boolean isShowSearch() {
        return showSearch;
    }

    public void setShowSearch(boolean showSearch) {
        this.showSearch = showSearch;
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public DepartmentEntity getDepartment() {
        return department;
    }

    /**
     * Same field as getDepartment, but marked nullable because the persistence constructor leaves
     * it null.
     */
    @Nullable
    public DepartmentEntity getDepartmentNullable() {
        return department;
    }

    @Override
    public void setDepartment(@org.jetbrains.annotations.NotNull DepartmentEntity department) {
        updating();
        this.department = department;
        update();
    }

    public RestaurantSection getSection() {
        return section;
    }

    /**
     * Unlike setDepartment, only update() is called, with no updating() before the assignment.
     */
    public void setSection(RestaurantSection section) {
        this.section = section;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public Map<LabelPosition, Guid> getLabels() {
        // Returns a copy, so edits to the result do not touch stored labels. Use setLabel or
        // removeLabel to change them.
        return new HashMap<>(labels);
    }

    public void setLabels(@org.jetbrains.annotations.NotNull Map<LabelPosition, Guid> labels) {
        updating();
        // Stores the caller's map itself, so later changes made through that reference alter the
        // labels without an update() call.
        this.labels = labels;
        update();
    }

    public void setLabel(int day, int page, int x, int y, Guid value) {
        setLabel(new LabelPosition(day, page, x, y), value);
    }

    /**
     * Replaces any earlier value at an equal position.
     */
    public void setLabel(LabelPosition position, Guid value) {
        labels.put(position, value);
        lastChanged = new Date();
        update();
    }

    /**
     * Clears in place, without update() and without touching lastChanged.
     */
    public void clearLabels() {
        labels.clear();
    }

    /**
     * day may be null; a null day only matches a position whose day is also null. If nothing
     * matches, lastChanged and update() still run.
     */
    public void removeLabel(@Nullable Integer day, int page, int x, int y) {
        labels.remove(new LabelPosition(day, page, x, y));
        lastChanged = new Date();
        update();
    }

    @org.jetbrains.annotations.NotNull
    public List<String> getPageNames() {
        // Returns the live list; setPageNames stores its argument without calling update().
        return pageNames;
    }

    public void setPageNames(@org.jetbrains.annotations.NotNull List<String> pageNames) {
        this.pageNames = pageNames;
    }

    public Date getLastChanged() {
        return lastChanged;
    }

    @DataClassEntityField
    public static class LabelPosition {
        @Nullable
        private final Integer day;
        private final int page;
        private final int x;
        private final int y;

        /**
         * Persistence constructor that leaves day null and all coordinates zero.
         */
        protected LabelPosition() {
            this.day = null;
            this.page = 0;
            this.x = 0;
            this.y = 0;
        }

        public LabelPosition(@Nullable Integer day, int page, int x, int y) {
            this.day = day;
            this.page = page;
            this.x = x;
            this.y = y;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            LabelPosition that = (LabelPosition) o;
            // Objects.equals makes two null days equal. For example, (null,1,2,3) equals
            // (null,1,2,3) but not (0,1,2,3).
            return Objects.equals(that.day, day) &&
                    page == that.page &&
                    x == that.x &&
                    y == that.y;
        }

        @Override
        public int hashCode() {
            // Hashes the same four fields used by equals, so equal positions land in the same
            // HashMap bucket as the labels map needs.
            return Objects.hash(day, page, x, y);
        }

        @Nullable
        public Integer getDay() {
            return day;
        }

        public int getPage() {
            return page;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }
    }

}
