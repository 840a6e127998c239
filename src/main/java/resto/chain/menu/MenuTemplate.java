/*
 * Holds one menu template: a name, an optional comment, an optional discount period schedule and
 * an ordered list of priced items, plus the users who created and modified it and two franchise
 * replication ids. The class is persisted, cached and serialized to XML. Each setter of an
 * updatable field, and each price-table mutator, wraps its change in updating() before and
 * update() after. The franchise id setters have no such wrapping. The price table is handed out as
 * the live list rather than a copy.
 */
package resto.chain.menu;

import com.google.common.collect.Lists;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.franchise.FranchiseReplicatableEntity;
import resto.front.User;
import resto.front.order.discount.DiscountPeriod;

@XmlRootElement
@RootCachedEntity(loader = PersistedEntityLoader.class)
@DataClass
public class MenuTemplate extends PersistedEntity implements FranchiseReplicatableEntity {

    @Updatable
    @XmlElement
    @NotNull
    private String name;

    @Updatable
    @XmlElement
    @Nullable
    private String comment;

    @DefaultNull
    @Updatable
    @Nullable
    private DiscountPeriod periodSchedule;

    @NotNull
    @Updatable
    private List<MenuTemplateItem> priceTable = Lists.newArrayList();

    @Nullable
    @DefaultNull
    private User userCreated;

    @Nullable
    @DefaultNull
    private User userModified;

    // Глобальный идентификатор шаблона меню
    @Nullable
    @DefaultNull
    @XmlElement(name = "uniqueId")
    private Guid franchiseUniqueId;

    // Глобальный идентификатор мастер-версии шаблона меню
    @Nullable
    @DefaultNull
    @XmlElement(name = "masterId")
    private Guid franchiseMasterId;

    /**
     * Passes no id to the base class and leaves name null until something assigns it, so getName
     * can return null on an instance made this way.
     */
    public MenuTemplate() {
        name = null;
    }

    public MenuTemplate(@NotNull Guid id, @NotNull String name, @Nullable String comment) {
        super(id);
        this.name = name;
        this.comment = comment;
    }

    @NotNull
    public String getName() {
        return name;
    }

    public void setName(@NotNull String name) {
        // Every mutator here uses the same bracket of updating() before the change and update()
        // after; a new updatable setter should keep that order.
        updating();
        this.name = name;
        update();
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    public void setComment(@Nullable String comment) {
        updating();
        this.comment = comment;
        update();
    }

    @Nullable
    public DiscountPeriod getPeriodSchedule() {
        return periodSchedule;
    }

    public void setPeriodSchedule(@Nullable DiscountPeriod periodSchedule) {
        updating();
        this.periodSchedule = periodSchedule;
        update();
    }

    @NotNull
    public List<MenuTemplateItem> getPriceTable() {
        // This is the stored list itself, so adding to it directly skips the updating()/update()
        // bracket that addMenuTemplateItem and clearPriceTable apply.
        return priceTable;
    }

    public void setPriceTable(@NotNull List<MenuTemplateItem> priceTable) {
        updating();
        // Keeps the caller's list object, so later changes the caller makes to it also change this
        // template.
        this.priceTable = priceTable;
        update();
    }

    @Nullable
    public User getUserCreated() {
        return userCreated;
    }

    public void setUserCreated(@Nullable User userCreated) {
        updating();
        this.userCreated = userCreated;
        update();
    }

    @Nullable
    public User getUserModified() {
        return userModified;
    }

    public void setUserModified(@Nullable User userModified) {
        updating();
        this.userModified = userModified;
        update();
    }

    @Deprecated
    @Nullable
    @Override
    public Guid getFranchiseOriginalId() {
        // Always returns null, and the setter below ignores its argument, so an original id is
        // never kept.
        return null;
    }

    @Deprecated
    @Override
    public void setFranchiseOriginalId(@Nullable Guid franchiseOriginalId) {

    }

    @Override
    @Nullable
    public Guid getFranchiseUniqueId() { return franchiseUniqueId; }

    @Override
    public void setFranchiseUniqueId(@Nullable Guid franchiseUniqueId) { this.franchiseUniqueId = franchiseUniqueId; }

    @Override
    @Nullable
    public Guid getFranchiseMasterId() { return franchiseMasterId; }

    @Override
    public void setFranchiseMasterId(@Nullable Guid franchiseMasterId) { this.franchiseMasterId = franchiseMasterId; }

    public void clearPriceTable() {
        updating();
        // Clears in place, so a list obtained earlier from getPriceTable also becomes empty.
        priceTable.clear();
        update();
    }

    public void addMenuTemplateItem(@NotNull MenuTemplateItem menuTemplateItem) {
        updating();
        priceTable.add(menuTemplateItem);
        update();
    }

    @XmlElement(name = "period")
    public @NotNull String getPeriodName() {
        // Serialized as the "period" element; with no schedule it yields an empty string instead
        // of null.
        return periodSchedule != null ? periodSchedule.getName() : "";
    }
}
