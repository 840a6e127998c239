/*
 * A type of cooking place (kitchen, bar, ...) to which dishes are sent; sections and groups map
 * each type to the place that serves it. It holds the default cooking time and the default
 * cooking time at peak hours, in milliseconds. Deleting a type detaches it from the cooking place
 * maps of every section and group first. Franchise replication carries it with its franchise ids.
 */
package resto.config;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.loaders.PersistedEntityLoader;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.franchise.FranchiseReplicatableEntity;

/**
 * Тип места приготовления.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
@DataClass
@XmlRootElement
public class CookingPlaceType extends LocalizableNamePersistedEntity implements FranchiseReplicatableEntity {

    @DefaultNumber(0)
    @Updatable
    private int defaultCookingTimeMillis;

    @DefaultNumber(0)
    @Updatable
    private int defaultCookingTimePeakMillis;

    // Служебные поля франчайзинговой репликации.

    @XmlElement(name = "uniqueId")
    @DefaultNull
    @Nullable
    private Guid franchiseUniqueId;

    @Deprecated
    @XmlElement(name = "originalId")
    @DefaultNull
    @Nullable
    private Guid franchiseOriginalId;

    @XmlElement(name = "masterId")
    @DefaultNull
    @Nullable
    private Guid franchiseMasterId;

    protected CookingPlaceType() {
    }

    public CookingPlaceType(@NotNull Guid id, @NotNull String name, int defaultCookingTimeMillis) {
        super(id, name);
        this.defaultCookingTimeMillis = defaultCookingTimeMillis;
        this.defaultCookingTimePeakMillis = defaultCookingTimeMillis;
    }

    public int getDefaultCookingTimeMillis() {
        return defaultCookingTimeMillis;
    }

    public void setDefaultCookingTimeMillis(int defaultCookingTimeMillis) {
        updating();
        this.defaultCookingTimeMillis = defaultCookingTimeMillis;
        update();
    }

    public int getDefaultCookingTimePeakMillis() {
        return defaultCookingTimePeakMillis;
    }

    public void setDefaultCookingTimePeakMillis(int defaultCookingTimePeakMillis) {
        updating();
        this.defaultCookingTimePeakMillis = defaultCookingTimePeakMillis;
        update();
    }

    /**
     * Убирает тип из настроек мест приготовления отделений и групп и помечает его удалённым.
     */
    public void detachAndMarkDeleted() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        for (RestaurantSection section : em.getAll(RestaurantSection.class)) {
            if (section.getCookingPlaceMap().containsKey(this)) {
                section.updating();
                section.getCookingPlaceMap().remove(this);
                section.update();
            }
        }
        for (Group group : em.getAll(Group.class)) {
            if (group.getDefaultCookingPlaceMap().containsKey(this)) {
                group.removeDefaultCookingPlace(this);
            }
        }
        markDeleted();
    }

    @Override
    @Nullable
    public Guid getFranchiseUniqueId() {
        return franchiseUniqueId;
    }

    @Override
    public void setFranchiseUniqueId(@Nullable Guid franchiseUniqueId) {
        this.franchiseUniqueId = franchiseUniqueId;
    }

    @Override
    @Deprecated
    @Nullable
    public Guid getFranchiseOriginalId() {
        return franchiseOriginalId;
    }

    @Override
    @Deprecated
    public void setFranchiseOriginalId(@Nullable Guid franchiseOriginalId) {
        this.franchiseOriginalId = franchiseOriginalId;
    }

    @Override
    @Nullable
    public Guid getFranchiseMasterId() {
        return franchiseMasterId;
    }

    @Override
    public void setFranchiseMasterId(@Nullable Guid franchiseMasterId) {
        this.franchiseMasterId = franchiseMasterId;
    }
}
