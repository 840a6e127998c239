/*
 * Describes a payment system as a persisted, root-cached entity with a localisable friendly name,
 * activation and replenish products, an account, an nds percentage and an external flag. When it
 * is used as a Spring bean, afterPropertiesSet hands the instance to
 * EntityManager.mergeSaveOrUpdate once Spring has set its properties. Setters follow the
 * updating(), assign, update() order. isIikoNet recognises one system by comparing the entity name
 * with a fixed name.
 */
package resto.front.payment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.InitializingBean;

import resto.back.accounting.Account;
import resto.back.store.Product;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.LocalizableValue;
import resto.db.ObsoleteFields;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.localization.LocalizedMessages;
import resto.utils.DecimalUtils;

@RootCachedEntity(loader = PersistedEntityLoader.class)
@ObsoleteFields({"device", "activationProduct"})
public class PaymentSystem extends LocalizableNamePersistedEntity implements InitializingBean {

    /**
     * Создает платежную систему с заданным идентификатором и пустым именем.
     * @param id идентификатор.
     */
    public PaymentSystem(Guid id) {
        super(id, "");
        friendlyName = new LocalizableValue("");
    }

    // Always builds an internal system, with external false, whose friendly name comes from the
    // given localized messages.
    public PaymentSystem(Guid guid, String name, LocalizedMessages localizedMessages) {
        super(guid, name);
        external = false;
        friendlyName = new LocalizableValue(localizedMessages);
    }

    // Lets the caller choose external and wraps a plain friendly-name string in a new
    // LocalizableValue.
    public PaymentSystem(Guid guid, String name, String friendlyName, boolean external) {
        super(guid, name);
        this.external = external;
        this.friendlyName = new LocalizableValue(friendlyName);
    }

    // Leaves friendlyName unassigned. Only the other constructors create it, and both
    // friendly-name accessors dereference it.
    @ConstructorWithoutArgs(publicInSharp = true)
    protected PaymentSystem() {
    }

    public String getFriendlyNameLocal() {
        return friendlyName.getValue();
    }

    // Changes only the custom value inside the existing LocalizableValue instead of replacing the
    // object; the annotation allows null here.
    public void setFriendlyNameLocal(@Nullable String friendlyName) {
        updating();
        this.friendlyName.setCustomValue(friendlyName);
        update();
    }

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private LocalizableValue friendlyName;

    @org.jetbrains.annotations.NotNull
    public List<Product> getActivationProducts() {
        return activationProducts;
    }

    public void setActivationProducts(@org.jetbrains.annotations.NotNull List<Product> activationProducts) {
        updating();
        this.activationProducts = activationProducts;
        update();
    }

    // Starts as an empty list so the @NotNull getter has a value before any setter call; the
    // getter returns this list itself, not a copy.
    @Updatable
    @org.jetbrains.annotations.NotNull
    private List<Product> activationProducts = new ArrayList<>();

    public Product getReplenishProduct() {
        return replenishProduct;
    }

    public void setReplenishProduct(Product replenishProduct) {
        updating();
        this.replenishProduct = replenishProduct;
        update();
    }

    @Updatable
    private Product replenishProduct;
    
    // Spring calls this once the bean's properties are injected, and the whole instance, with
    // those properties, is passed to mergeSaveOrUpdate.
    @Override
    public void afterPropertiesSet() throws Exception {
        // Если в БД такого нет - добавим
        RestoServiceLocator.get(EntityManager.class).mergeSaveOrUpdate(this);
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        updating();
        this.account = account;
        update();
    }

    @Updatable
    @DefaultNull
    private Account account;

    @org.jetbrains.annotations.NotNull
    public BigDecimal getNdsPercent() {
        return DecimalUtils.guardNulls(ndsPercent);
    }

    public void setNdsPercent(BigDecimal ndsPercent) {
        updating();
        this.ndsPercent = ndsPercent;
        update();
    }

    @Updatable
    @DefaultNull
    private BigDecimal ndsPercent;

    public boolean isExternal() {
        return external;
    }

    public void setIsExternal(boolean isExternal) {
        updating();
        this.external = isExternal;
        update();
    }

    @Updatable
    @DefaultBool(false)
    private boolean external = false;

    // Objects.equals makes a null name compare as false instead of throwing.
    public boolean isIikoNet() {
        return Objects.equals(getName(), PaymentSystemNames.IIKO_NET.getName());
    }
}
