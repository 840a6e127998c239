/*
 * Persisted, root-cached settings entity for iikoCard that holds the set of payment types allowed
 * when paying through a request to iikoCard. The set starts empty and is marked Updatable. The
 * getter returns only a read-only view, so in this code the contents change through the entity
 * update that IikoCardService.updateIikoCardSettings performs.
 */
package resto.back.iikoCard;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

import javax.validation.constraints.NotNull;

import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.payment.PaymentType;

/**
 * Настройки карты iiko
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class IikoCardSettings extends PersistedEntity {

    /**
     * Множество способов оплаты, которые можно использовать при оплате запросом к iikoCard
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    @Updatable
    private Set<PaymentType> applicablePaymentTypes = Sets.newHashSet();

    protected IikoCardSettings() {
    }

    public IikoCardSettings(Guid id) {
        super(id);
    }

    @org.jetbrains.annotations.NotNull
    public Set<PaymentType> getApplicablePaymentTypes() {
        return Collections.unmodifiableSet(applicablePaymentTypes);
    }
}
