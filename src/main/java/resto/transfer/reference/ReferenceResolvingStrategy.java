/*
 * Configures a reference-data import by pairing each entity class with the identifier class used
 * to match incoming records against existing ones. The factory builds the strategy and registers
 * these pairs through the inherited setStrategyForClass. It then calls the inherited loadConfig,
 * so a ready instance needs both steps in that order. Every pair is registered under the same
 * IMPORT_STRATEGY constant.
 */
package resto.transfer.reference;

import org.jetbrains.annotations.NotNull;

import resto.back.pricing.ClientPriceCategory;
import resto.back.store.AccountingCategory;
import resto.back.store.MeasureUnit;
import resto.back.store.Product;
import resto.back.store.ProductCategory;
import resto.back.store.ProductGroup;
import resto.chain.corporation.Department;
import resto.config.CookingPlaceType;
import resto.front.Role;
import resto.front.User;
import resto.front.business.OuterEconomicActivityNomenclatureCode;
import resto.front.card.DiscountCard;
import resto.front.card.DiscountCardType;
import resto.front.order.RemovalType;
import resto.front.order.discount.DiscountPeriod;
import resto.front.payment.PaymentType;
import resto.transfer.ClientInfo;
import resto.transfer.ImportResolvingStrategy;
import resto.transfer.mappings.AccountingCategoryByCode;
import resto.transfer.mappings.ClientPriceCategoryIdentifier;
import resto.transfer.mappings.DepartmentCodeIdentifier;
import resto.transfer.mappings.DiscountCardBySlip;
import resto.transfer.mappings.EntityMappingElementIdentifier;
import resto.transfer.mappings.EntityNameIdentifier;
import resto.transfer.mappings.OuterEconomicActivityNomenclatureCodeByCodeIdentifier;
import resto.transfer.mappings.ProductArticleIdentifier;
import resto.transfer.mappings.UserCodeIdentifier;

/**
 * Стратегия заполнения БД справочниками.
 */
public class ReferenceResolvingStrategy extends ImportResolvingStrategy {

    /**
     * Only passes the client info to the parent. The class-to-identifier table stays empty until
     * setStrategyMapping is called, which newInstance does but a direct constructor call does not.
     */
    public ReferenceResolvingStrategy(@NotNull ClientInfo clientInfo) {
        super(clientInfo);
    }

    /**
     * Preferred entry point. The mapping table is filled before loadConfig runs, and the result is
     * returned typed as the base ImportResolvingStrategy.
     */
    public static ImportResolvingStrategy newInstance(@NotNull ClientInfo clientInfo) {
        ImportResolvingStrategy resolvingStrategy = new ReferenceResolvingStrategy(clientInfo);
        resolvingStrategy.setStrategyMapping();
        resolvingStrategy.loadConfig();
        return resolvingStrategy;
    }

    @Override
    public void setStrategyMapping() {
        // Each call ties one entity class to its identifier class, with null as the last argument
        // for every entry. Several unrelated classes share EntityMappingElementIdentifier or
        // EntityNameIdentifier, while Product and ProductGroup both resolve through
        // ProductArticleIdentifier. Adding an entity class to this import means adding a line
        // here, since a class left out gets no pairing from this strategy.
        setStrategyForClass(IMPORT_STRATEGY, ProductCategory.class, EntityMappingElementIdentifier.class, null);
        setStrategyForClass(IMPORT_STRATEGY, CookingPlaceType.class, EntityNameIdentifier.class, null);
        setStrategyForClass(IMPORT_STRATEGY, Product.class, ProductArticleIdentifier.class, null);
        setStrategyForClass(IMPORT_STRATEGY, ProductGroup.class, ProductArticleIdentifier.class, null);
        setStrategyForClass(IMPORT_STRATEGY, ClientPriceCategory.class, ClientPriceCategoryIdentifier.class, null);
        setStrategyForClass(IMPORT_STRATEGY, MeasureUnit.class, EntityNameIdentifier.class, null);
        setStrategyForClass(IMPORT_STRATEGY, AccountingCategory.class, AccountingCategoryByCode.class, null);
        setStrategyForClass(IMPORT_STRATEGY, OuterEconomicActivityNomenclatureCode.class, OuterEconomicActivityNomenclatureCodeByCodeIdentifier.class, null);
        setStrategyForClass(IMPORT_STRATEGY, Role.class, EntityMappingElementIdentifier.class, null);
        setStrategyForClass(IMPORT_STRATEGY, User.class, UserCodeIdentifier.class, null);
        setStrategyForClass(IMPORT_STRATEGY, Department.class, DepartmentCodeIdentifier.class, null);
        setStrategyForClass(IMPORT_STRATEGY, DiscountPeriod.class, EntityMappingElementIdentifier.class, null);
        setStrategyForClass(IMPORT_STRATEGY, DiscountCardType.class, EntityMappingElementIdentifier.class, null);
        setStrategyForClass(IMPORT_STRATEGY, DiscountCard.class, DiscountCardBySlip.class, null);
        setStrategyForClass(IMPORT_STRATEGY, RemovalType.class, EntityMappingElementIdentifier.class, null);
        setStrategyForClass(IMPORT_STRATEGY, PaymentType.class, EntityMappingElementIdentifier.class, null);
    }
}
