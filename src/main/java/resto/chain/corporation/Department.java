/*
 * A restaurant department (a point that sells): a DepartmentEntity with its own restaurant
 * section, optional per-role time corrections for worked time, and the "unload now" flag that
 * asks for an immediate replication. Its events are fired by CorporationService.
 */
package resto.chain.corporation;

import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.Nullable;

import resto.config.RestaurantSection;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.Updatable;
import resto.front.Role;
import resto.localization.LocalizedMessages;
import resto.utils.DateInterval;

/**
 * Ресторан (торговое предприятие).
 */
@DataClass
@XmlRootElement
public class Department extends DepartmentEntity {

    @DefaultNull
    @Updatable
    private RestaurantSection section;

    /**
     * Допустимые интервалы работы по ролям для коррекции отработанного времени; null - без коррекции.
     */
    @DefaultNull
    @Updatable
    private Map<Role, DateInterval> timeCorrectionMap;

    @DefaultBool(false)
    @Updatable
    private boolean unloadNow;

    protected Department() {
    }

    public Department(Guid id, String name, CorporatedEntity parent) {
        super(id, name, parent);
    }

    public Department(Guid id, LocalizedMessages resourceId, CorporatedEntity parent) {
        super(id, resourceId, parent);
    }

    @Nullable
    public RestaurantSection getSection() {
        return section;
    }

    public void setSection(@Nullable RestaurantSection section) {
        updating();
        this.section = section;
        update();
    }

    @Nullable
    public Map<Role, DateInterval> getTimeCorrectionMap() {
        return timeCorrectionMap;
    }

    public boolean isUnloadNow() {
        return unloadNow;
    }

    public void setUnloadNow(boolean unloadNow) {
        updating();
        this.unloadNow = unloadNow;
        update();
    }

    @Override
    public void onAfterSaved() {
    }

    @Override
    public void onAfterUpdated() {
    }
}
