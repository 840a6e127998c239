/*
 * Represents a sale point as a corporated entity with a code and a list of cooking place types.
 * The entity's save, update and delete lifecycle hooks each fire the matching BackEvents call,
 * passing the sale point itself.
 */
package resto.chain.corporation;

import com.google.common.base.Function;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import resto.config.CookingPlaceType;
import resto.db.DataClass;
import resto.db.Guid;
import resto.db.Updatable;
import resto.event.BackEvents;

/**
 * Торговая точка.
 */
@DataClass
@XmlRootElement
public class SalePoint extends CorporatedEntity {
    /**
     * Maps a sale point to its code; it yields null for a point whose code was never set.
     */
    public static final Function<SalePoint, String> FUNCTION_CODE = salePoint -> salePoint.getSalePointId();

    @Updatable private String salePointId;

    @NotNull
    @org.jetbrains.annotations.NotNull
    @Updatable
    private List<CookingPlaceType> cookingPlaceTypes = new ArrayList<CookingPlaceType>();

    @SuppressWarnings("unused")
    protected SalePoint() {
    }

    public SalePoint(Guid id, String name) {
        super(id, name);
    }

    /**
     * Код торговой точки.
     *
     * @return код торговой точки.
     */
    public String getSalePointId() {
        return salePointId;
    }

    /**
     * Задать код торговой точки.
     *
     * @param salePointId код.
     */
    public void setSalePointId(String salePointId) {
        this.salePointId = salePointId;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it skip the update()
     * call that addCookingPlaceType makes.
     */
    public @org.jetbrains.annotations.NotNull List<CookingPlaceType> getCookingPlaceTypes() {
        return cookingPlaceTypes;
    }

    /**
     * Duplicates are not checked; adding the same type twice stores it twice, and each call is
     * followed by the inherited update().
     */
    public void addCookingPlaceType(CookingPlaceType cookingPlaceType) {
        cookingPlaceTypes.add(cookingPlaceType);
        update();
    }

    @Override
    public void onAfterSaved() {
        BackEvents.fireSalePointCreated(this);
    }

    @Override
    public void onAfterUpdated() {
        BackEvents.fireSalePointUpdated(this);
    }

    @Override
    public void onAfterDeleted() {
        // The second argument is always true here.
        BackEvents.fireSalePointDeleted(this, true);
    }
}
