/*
 * Composite snapshot the front loads besides the entities themselves: the properties of its
 * corporate hierarchy, the allergen groups of the products, the currency rates and the employee
 * schedule around the operational day, and the latest revisions of the price lists, stop lists,
 * EGAIS reference entities and EGAIS mark states, so the front knows whether to reload them.
 * fromRevision is the revision the front asked from, toRevision the one the snapshot is taken at.
 */
package resto.back.cache.composite;

import java.util.Collection;

import org.jetbrains.annotations.Nullable;

import resto.back.employees.EmployeeScheduleItem;
import resto.chain.corporation.FrontCorporatedProperties;
import resto.db.DataClass;
import resto.front.AllergenGroupsFrontDto;
import resto.front.currency.CurrencyRateDto;

@DataClass
public class FrontCompositeUpdate {

    int fromRevision;
    int toRevision;
    boolean fullUpdate;

    FrontCorporatedProperties frontCorporatedProperties;
    AllergenGroupsFrontDto allergenGroupsFront;
    Collection<CurrencyRateDto> currencyRates;
    Collection<EmployeeScheduleItem> employeeScheduleItems;

    @Nullable
    Integer priceListRevision;
    @Nullable
    Integer stopListRevision;
    @Nullable
    Integer egaisEntitiesRevision;
    @Nullable
    Integer egaisMarkStateRevision;

    protected FrontCompositeUpdate() {
    }

    FrontCompositeUpdate(int toRevision, boolean fullUpdate) {
        this.toRevision = toRevision;
        this.fullUpdate = fullUpdate;
    }

    FrontCompositeUpdate(int fromRevision, int toRevision, boolean fullUpdate,
                         FrontCorporatedProperties frontCorporatedProperties,
                         AllergenGroupsFrontDto allergenGroupsFront,
                         Collection<CurrencyRateDto> currencyRates,
                         Collection<EmployeeScheduleItem> employeeScheduleItems,
                         @Nullable Integer priceListRevision,
                         @Nullable Integer stopListRevision,
                         @Nullable Integer egaisEntitiesRevision,
                         @Nullable Integer egaisMarkStateRevision) {
        this(toRevision, fullUpdate);
        this.fromRevision = fromRevision;
        this.frontCorporatedProperties = frontCorporatedProperties;
        this.allergenGroupsFront = allergenGroupsFront;
        this.currencyRates = currencyRates;
        this.employeeScheduleItems = employeeScheduleItems;
        this.priceListRevision = priceListRevision;
        this.stopListRevision = stopListRevision;
        this.egaisEntitiesRevision = egaisEntitiesRevision;
        this.egaisMarkStateRevision = egaisMarkStateRevision;
    }
}
