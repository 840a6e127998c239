/*
 * Converts payment types between a flat external transfer form and internal PaymentType entities,
 * in both directions. On import, toInternal first looks up an entity by the numeric external id
 * through the ImportResolvingStrategy. It then dispatches on paymentTypeGroup to a per-group
 * helper that finds, caches or creates an entity and enforces that group's defaults, returning a
 * SearchResult that pairs the entity with a changed flag. Shared attributes are reconciled
 * afterwards, and the strategy is told through onInitialized whether anything was modified. On
 * export, toExternal reads an entity back into this form, and getPaymentGroupId maps the entity
 * class to the same group numbers.
 */
package resto.transfer.menu;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.DisplayableException;
import resto.back.accounting.Account;
import resto.back.accounting.AccountType;
import resto.back.store.Product;
import resto.back.store.ProductCategory;
import resto.back.store.ProductGroup;
import resto.back.store.ProductTreeEntity;
import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.front.CafeSetup;
import resto.front.payment.CashPaymentType;
import resto.front.payment.CreditPaymentType;
import resto.front.payment.NonCashPaymentType;
import resto.front.payment.PaymentAuthorizationType;
import resto.front.payment.PaymentGroup;
import resto.front.payment.PaymentMethod;
import resto.front.payment.PaymentSystem;
import resto.front.payment.PaymentType;
import resto.front.payment.VoucherPaymentType;
import resto.front.payment.WriteoffPaymentType;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.transfer.ExportContext;
import resto.transfer.ExportNotFoundBehavior;
import resto.transfer.ImportResolvingStrategy;
import resto.transfer.MappingConst;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;

@DataClass
public class ExternalPaymentType {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * These numbers are the wire values of paymentTypeGroup: toInternal switches on them and
     * getPaymentGroupId produces them, so both directions must agree on each value.
     */
    public static final int PAYMENT_GROUP_CASH = 1;
    public static final int PAYMENT_GROUP_CREDIT_CARD = 2;
    public static final int PAYMENT_GROUP_COMPANY_WRITEOFF = 3;
    public static final int PAYMENT_GROUP_CREDIT = 4;
    public static final int PAYMENT_GROUP_PLASTEK = 5;
    public static final int PAYMENT_GROUP_VOUCHER = 6;
    /**
     * Group 7 is still recognised so that toInternal can reject it with its own "unsupported
     * group" message instead of the generic unknown-group one.
     */
    @Deprecated
    public static final int PAYMENT_GROUP_IIKONET = 7;

    /**
     * External key of the entity: it is turned into a String for every resolver lookup, and on
     * export it is parsed back with Integer.valueOf, so only numeric keys round-trip.
     */
    private int id;
    private String name;
    private int paymentTypeGroup;
    /**
     * Read only by the company-writeoff helper: true maps to EMPLOYEE authorization, false clears
     * it, and null leaves the entity's current authorization untouched.
     */
    private Boolean employeeAuthorization;

    /**
     * Applied only to voucher entities; null keeps the entity's nominal.
     */
    @DefaultNull
    private BigDecimal nominal;

    /**
     * Признак фискальности платежной операции. Определяет признак печати чека.
     */
    @DefaultNull
    private Boolean isFiscal;

    /**
     * Null means keep the entity's exact-price flag; on export it is always filled from the
     * entity.
     */
    @DefaultNull
    private Boolean setExactPrice;

    /**
     * External keys that may name either a product or a product group; toInternal tries each one
     * as a Product first and falls back to ProductGroup.
     */
    @DefaultNull
    private List<String> productsAndGroups;

    /**
     * Category compatibility of payment type with products
     */
    @DefaultNull
    private List<Integer> compatibleCategories;

    /**
     * Null keeps the entity's combinable flag; non-null overrides whatever default the group
     * helper set.
     */
    private Boolean combinable;

    public ExternalPaymentType() {
    }

    /**
     * Leaves every optional field null, so importing such an object changes only the name, the
     * group defaults and the deleted and revenue-account fixes in toInternal.
     */
    public ExternalPaymentType(int id, String name, int paymentTypeGroup, Boolean employeeAuthorization) {
        this.id = id;
        this.name = name;
        this.paymentTypeGroup = paymentTypeGroup;
        this.employeeAuthorization = employeeAuthorization;
    }

    /**
     * For the cash, card and credit groups the helper runs only when no entity is mapped to the
     * key, so their defaults are applied just on first resolution; the writeoff, second non-cash
     * and voucher helpers always run and receive the found entity (possibly null). Every branch
     * ORs its helper's changed flag into the local one, and all later steps keep adding to it.
     */
    public static PaymentType toInternal(ExternalPaymentType extPaymentType, ImportResolvingStrategy resolvingStrategy) {
        boolean changed = false;
        String key = String.valueOf(extPaymentType.id);
        // A null result means the key is not yet mapped; the debug line records this before the
        // group helper takes over.
        PaymentType paymentType = resolvingStrategy.tryGetEntity(PaymentType.class, key);
        if (LOG.isDebugEnabled() && paymentType == null) {
            LOG.debug(String.format("Unable to get PaymentType from ImportResolvingStrategy by key %s", key));
        }
        switch (extPaymentType.paymentTypeGroup) {
            case PAYMENT_GROUP_CASH:
                if (paymentType == null) {
                    paymentType = toCashPaymentType(extPaymentType, resolvingStrategy);
                }
                break;
            case PAYMENT_GROUP_CREDIT_CARD:
                if (paymentType == null) {
                    SearchResult result = toCreditCardPaymentType(extPaymentType, resolvingStrategy);
                    paymentType = result.getPaymentType();
                    if (result.isChanged()) {
                        changed = true;
                    }
                }
                break;
            case PAYMENT_GROUP_COMPANY_WRITEOFF:
                SearchResult result = toCompanyWriteoffPaymentType(paymentType, extPaymentType, resolvingStrategy);
                paymentType = result.getPaymentType();
                if (result.isChanged()) {
                    changed = true;
                }
                break;
            case PAYMENT_GROUP_CREDIT:
                if (paymentType == null) {
                    SearchResult r = toCreditPaymentType(extPaymentType, resolvingStrategy);
                    paymentType = r.getPaymentType();
                    if (r.isChanged()) {
                        changed = true;
                    }
                }
                break;
            case PAYMENT_GROUP_PLASTEK:
                SearchResult searchResult;
                searchResult = toPlastekPaymentType(paymentType, extPaymentType, resolvingStrategy);
                paymentType = searchResult.getPaymentType();
                if (searchResult.isChanged()) {
                    changed = true;
                }
                break;
            case PAYMENT_GROUP_VOUCHER:
                searchResult = toVoucherPaymentType(paymentType, extPaymentType, resolvingStrategy);
                paymentType = searchResult.getPaymentType();
                if (searchResult.isChanged()) {
                    changed = true;
                }
                break;
            case PAYMENT_GROUP_IIKONET:
                // The offending group number is formatted into the localized message, and nothing
                // is resolved or marked initialized.
                throw new DisplayableException(String.format(LocalizationUtil.getMessage(RestoServerErrors.UnsupportedGroupOfTypePayment), extPaymentType.paymentTypeGroup));
            default:
                throw new DisplayableException(String.format(LocalizationUtil.getMessage(RestoServerErrors.AnUnidentifiedGroupOfTypePayment), extPaymentType.paymentTypeGroup));
        }
        // isFiscal maps onto the entity's print-cheque flag; Guava Objects.equal compares the two
        // Boolean values even when either one is null.
        if (extPaymentType.isFiscal != null && !Objects.equal(extPaymentType.isFiscal, paymentType.isPrintCheque())) {
            changed = true;
            paymentType.setPrintCheque(extPaymentType.isFiscal);
        }
        if (extPaymentType.setExactPrice != null && !Objects.equal(extPaymentType.setExactPrice, paymentType.isSetExactPrice())) {
            changed = true;
            paymentType.setSetExactPrice(extPaymentType.setExactPrice);
        }
        // The voucher's product list is rebuilt as a set and replaced only when the sets differ,
        // so order and duplicates do not count as a change: external ["a","b","a"] against an
        // entity holding {a,b} leaves changed untouched.
        if (paymentType instanceof VoucherPaymentType && extPaymentType.productsAndGroups != null) {
            VoucherPaymentType voucher = (VoucherPaymentType) paymentType;
            Set<ProductTreeEntity> newProductTreeEntities = Sets.newHashSet();
            for (String id : extPaymentType.productsAndGroups) {
                Product product = resolvingStrategy.tryGetEntity(Product.class, id);
                if (product != null) {
                    newProductTreeEntities.add(product);
                } else {
                    // An id that is not a Product falls through to getEntity for ProductGroup, and
                    // its result is added with no null check, unlike the tryGetEntity path above.
                    ProductGroup productGroup = resolvingStrategy.getEntity(ProductGroup.class, id);
                    newProductTreeEntities.add(productGroup);
                }
            }
            if (!MappingConst.setEquals(newProductTreeEntities, voucher.getProductsAndGroups())) {
                changed = true;
                voucher.setProductsAndGroups(newProductTreeEntities);
            }
        }

        // A null list leaves categories alone, while an empty list resolves to an empty set and so
        // replaces any existing categories.
        if (extPaymentType.compatibleCategories != null) {
            // Set compatibility of payment type with product categories
            Set<ProductCategory> newCategories = Sets.newHashSet();
            for (Integer categoryId : extPaymentType.compatibleCategories) {
                ProductCategory category = resolvingStrategy.getEntity(ProductCategory.class, String.valueOf(categoryId));
                newCategories.add(category);
            }

            Collection<ProductCategory> productCategories = paymentType.getCompatibleCategories();

            // A null collection on the entity always counts as a change, even when the new set is
            // empty; otherwise the two sets are compared as sets.
            if (productCategories == null || !MappingConst.setEquals(new HashSet<>(productCategories), newCategories)) {
                changed = true;
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Updating paymentType %s. Set categories: %s", paymentType, newCategories));
                }
                paymentType.setCompatibleCategories(newCategories);
            }
        }

        // Any non-cash entity gets the cafe's revenue-without-discounts account only when it has
        // none; an account that is already set is never overwritten here.
        if (paymentType instanceof NonCashPaymentType) {
            NonCashPaymentType cashPaymentType = (NonCashPaymentType) paymentType;
            if (cashPaymentType.getRevenueAccount() == null) {
                changed = true;
                cashPaymentType.setRevenueAccount(CafeSetup.getCafe().getAccounts().getRevenuesWithoutDiscountsAccount());
            }
        }
        // The name is compared through getName but written through setNameLocal.
        if (!Objects.equal(extPaymentType.name, paymentType.getName())) {
            changed = true;
            paymentType.setNameLocal(extPaymentType.name);
        }
        // Importing an entity always revives it if it was soft-deleted, and the revival counts as
        // a change.
        if (paymentType.isDeleted()) {
            changed = true;
            paymentType.setDeleted(false);
        }
        if (extPaymentType.combinable != null && !Objects.equal(extPaymentType.combinable, paymentType.isCombinable())) {
            changed = true;
            paymentType.setCombinable(extPaymentType.combinable);
        }
        // This call must come after every mutation above, so that the changed flag it receives
        // covers all of them.
        resolvingStrategy.onInitialized(paymentType, changed);
        return paymentType;
    }

    /**
     * The lambda is the factory handed to getOrCreateCachedEntity. It first adopts any non-deleted
     * cash entity that has no external key yet; only if there is none does it build a new one with
     * the predefined cash payment method, cheque printing on and combinable on.
     */
    private static CashPaymentType toCashPaymentType(final ExternalPaymentType extPaymentType, final ImportResolvingStrategy resolvingStrategy) {
        return resolvingStrategy.getOrCreateCachedEntity(
                CashPaymentType.class,
                String.valueOf(extPaymentType.id),
                () -> {
                    //Ищем существующий
                    for (CashPaymentType item : RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(CashPaymentType.class)) {
                        // StringUtils.hasText is false for null, empty or whitespace-only keys, so
                        // only unlinked entities are adopted, which keeps an already-mapped cash
                        // type from being claimed twice.
                        String externalKey = resolvingStrategy.getExternalKey(item);
                        if (!StringUtils.hasText(externalKey)) {
                            return item;
                        }
                    }
                    //Создаем новый
                    final PaymentMethod paymentMethod = RestoServiceLocator.get(EntityManager.class).get(PaymentMethod.class, PredefinedGuids.PAYMENT_METHOD_CASH.getId());
                    final CashPaymentType cashPaymentType = new CashPaymentType(Guid.next(), extPaymentType.name, paymentMethod);
                    cashPaymentType.setPaymentGroup(PaymentGroup.CASH);
                    cashPaymentType.setPrintCheque(true);
                    cashPaymentType.setCombinable(true);
                    return cashPaymentType;
                });
    }

    /**
     * The credit defaults (NON_CASH group, no cheque, combinable) are enforced on whatever entity
     * the strategy returns, cached or new, and each correction sets changed.
     */
    private static SearchResult toCreditPaymentType(ExternalPaymentType extPaymentType, ImportResolvingStrategy resolvingStrategy) {
        boolean changed = false;
        CreditPaymentType paymentType = resolvingStrategy.getOrCreateCachedEntity(
            CreditPaymentType.class,
            String.valueOf(extPaymentType.id),
            () -> new CreditPaymentType(Guid.next(), extPaymentType.name));

        if (paymentType.getPaymentGroup() != PaymentGroup.NON_CASH) {
            changed = true;
            paymentType.setPaymentGroup(PaymentGroup.NON_CASH);
        }
        if (paymentType.isPrintCheque()) {
            changed = true;
            paymentType.setPrintCheque(false);
        }
        if (!paymentType.isCombinable()) {
            changed = true;
            paymentType.setCombinable(true);
        }
        return new SearchResult(paymentType, changed);
    }

    /**
     * Plastek-group defaults (no cheque, not combinable, the shared payment system) are applied
     * only when toInternal found no entity by key; the account setup and the NON_CASH group below
     * run on every call.
     */
    private static SearchResult toPlastekPaymentType(PaymentType resultPaymentType, ExternalPaymentType extPaymentType,
                                                     ImportResolvingStrategy resolvingStrategy) {
        boolean changed = false;
        PaymentType paymentType = resultPaymentType;

        // This PaymentSystem object comes from ExternalMenu and is shared, so giving it an account
        // below affects every payment type that uses it.
        PaymentSystem plastekPaymentSystem = ExternalMenu.getPlastekPaymentSystem();

        if (paymentType == null) { // не существует в импорте
            paymentType = resolvingStrategy.getOrCreateCachedEntity(
                NonCashPaymentType.class,
                String.valueOf(extPaymentType.id),
                () -> new NonCashPaymentType(Guid.next(), extPaymentType.name, PaymentGroup.NON_CASH,
                RestoServiceLocator.get(EntityManager.class).get(PaymentMethod.class, PredefinedGuids.PAYMENT_METHOD_NONCASH.getId())));

            if (paymentType.isPrintCheque()) {
                changed = true;
                paymentType.setPrintCheque(false);
            }
            if (paymentType.isCombinable()) {
                changed = true;
                paymentType.setCombinable(false);
            }

            if (!Objects.equal(((NonCashPaymentType) paymentType).getPaymentSystem(), plastekPaymentSystem)) {
                changed = true;
                ((NonCashPaymentType) paymentType).setPaymentSystem(plastekPaymentSystem);
            }
        }

        // Пытаемся поискать аккаунт по имени:
        if (plastekPaymentSystem.getAccount() == null) {
            // The lookup takes the first account whose name equals the localized account name and
            // whose type is CLIENTS_LIABILITY; if none matches, a new liability account with code
            // "2.10" is built.
            Account iikoaccount = null;
            String iikoNetAccountName = LocalizationUtil.getMessage(RestoServerResources.PlastekAccountName);
            for (Account account : RestoServiceLocator.get(EntityManager.class).getAll(Account.class)) {
                if (iikoNetAccountName.equals(account.getName()) && AccountType.CLIENTS_LIABILITY == account.getType()) {
                    iikoaccount = account;
                    break;
                }
            }
            if (iikoaccount == null) {
                changed = true;
                iikoaccount = new Account(Guid.next(), AccountType.CLIENTS_LIABILITY, "2.10", iikoNetAccountName, "");
            }
            // Inside this branch the system's account is null and the candidate never is, so this
            // always assigns and marks changed.
            if (!Objects.equal(plastekPaymentSystem.getAccount(), iikoaccount)) {
                changed = true;
                plastekPaymentSystem.setAccount(iikoaccount);
            }
        }

        // The group is forced to NON_CASH for both new and existing entities.
        if (paymentType.getPaymentGroup() != PaymentGroup.NON_CASH) {
            changed = true;
            paymentType.setPaymentGroup(PaymentGroup.NON_CASH);
        }
        return new SearchResult(paymentType, changed);
    }

    /**
     * Voucher defaults (cheque on, combinable on) are set only when toInternal found no entity by
     * key; the nominal and the NON_CASH group are reconciled on every call.
     */
    private static SearchResult toVoucherPaymentType(PaymentType resultPaymentType, ExternalPaymentType extPaymentType,
                                                     ImportResolvingStrategy resolvingStrategy) {
        boolean changed = false;
        PaymentType paymentType = resultPaymentType;
        if (paymentType == null) { // не существует в импорте
            paymentType = resolvingStrategy.getOrCreateCachedEntity(
                    VoucherPaymentType.class,
                    String.valueOf(extPaymentType.id),
                    () -> {
                        // A new voucher starts with a zero nominal and takes its payment method
                        // from its own getDefaultPaymentMethod.
                        VoucherPaymentType voucherCreate = new VoucherPaymentType(Guid.next(), extPaymentType.name, BigDecimal.ZERO, null);
                        voucherCreate.setPaymentMethod(voucherCreate.getDefaultPaymentMethod());
                        return voucherCreate;
                    });

            if (!paymentType.isPrintCheque()) {
                changed = true;
                paymentType.setPrintCheque(true);
            }
            if (!paymentType.isCombinable()) {
                changed = true;
                paymentType.setCombinable(true);
            }
        }
        // The nominal is compared through DecimalUtils.areEqual rather than BigDecimal.equals,
        // which would also compare scale (10.0 versus 10.00); a null external nominal keeps the
        // current value.
        if (extPaymentType.nominal != null && !DecimalUtils.areEqual(extPaymentType.nominal, ((VoucherPaymentType) paymentType).getNominal())) {
            changed = true;
            ((VoucherPaymentType) paymentType).setNominal(extPaymentType.nominal);
        }

        if (paymentType.getPaymentGroup() != PaymentGroup.NON_CASH) {
            changed = true;
            paymentType.setPaymentGroup(PaymentGroup.NON_CASH);
        }
        return new SearchResult(paymentType, changed);
    }

    /**
     * When no entity is mapped to the key, this creates or adopts a writeoff type, clears cheque,
     * combinable and reason-required, and links or builds its expense account. Authorization and
     * the WRITEOFF group are reconciled on every call.
     */
    private static SearchResult toCompanyWriteoffPaymentType(PaymentType resultPaymentType,
                                                             ExternalPaymentType extPaymentType,
                                                             ImportResolvingStrategy resolvingStrategy) {
        boolean changed = false;
        PaymentType writeoffPaymentType = resultPaymentType;
        if (writeoffPaymentType == null) { // не существует в импорте
            // A new writeoff type is built around the chart of accounts' employees-free-food
            // account, which is also used as the parent of any account created below.
            writeoffPaymentType = resolvingStrategy.getOrCreateCachedEntity(
                WriteoffPaymentType.class,
                String.valueOf(extPaymentType.id),
                () -> new WriteoffPaymentType(Guid.next(), extPaymentType.name, CafeSetup.getCafe().getChartOfAccounts().getEmployeesFreeFood()));

            if (writeoffPaymentType.isPrintCheque()) {
                changed = true;
                writeoffPaymentType.setPrintCheque(false);
            }
            if (writeoffPaymentType.isCombinable()) {
                changed = true;
                writeoffPaymentType.setCombinable(false);
            }

            // The scan stops at the first account whose name equals the external name and links
            // it. Until then it counts the OTHER_EXPENSES and EXPENSES accounts it passes, and
            // that count numbers any new account. The external name must be non-null here.
            int numberOfWriteoffs = 0;
            Iterator<Account> accounts = RestoServiceLocator.get(EntityManager.class).getAllCopy(Account.class).iterator();

            while (accounts.hasNext()) {
                Account currentAccount = accounts.next();
                if (extPaymentType.name.equals(currentAccount.getName())) {
                    if (!Objects.equal(currentAccount, ((WriteoffPaymentType) writeoffPaymentType).getAccount())) {
                        changed = true;
                        ((WriteoffPaymentType) writeoffPaymentType).setAccount(currentAccount);
                    }
                    break;

                }
                if (currentAccount.getType() == AccountType.OTHER_EXPENSES || currentAccount.getType() == AccountType.EXPENSES) {
                    numberOfWriteoffs++;
                }
            }

            // When still unlinked, the new account's code is "6.0" plus the count plus one: three
            // expense accounts seen give "6.04", and ten give "6.011".
            if (((WriteoffPaymentType) writeoffPaymentType).getAccount() == null) {
                changed = true;
                Account newAccount = new Account(Guid.next(), AccountType.OTHER_EXPENSES, "6.0" + (numberOfWriteoffs + 1),
                                            extPaymentType.name, "");
                newAccount.setParent(CafeSetup.getCafe().getChartOfAccounts().getEmployeesFreeFood());
                ((WriteoffPaymentType) writeoffPaymentType).setAccount(newAccount);
            }

            // Newly resolved writeoff types never require a reason; an existing mapped entity
            // keeps its setting.
            if (((WriteoffPaymentType) writeoffPaymentType).getReasonRequired()) {
                changed = true;
                ((WriteoffPaymentType) writeoffPaymentType).setReasonRequired(false);
            }
        }

        // Null leaves the authorization unchanged; false clears it to null rather than to some
        // other authorization value.
        if (extPaymentType.employeeAuthorization != null) {
            PaymentAuthorizationType required;
            if (extPaymentType.employeeAuthorization) {
                required = PaymentAuthorizationType.EMPLOYEE;
            } else {
                required = null;
            }

            if (!Objects.equal(required, ((WriteoffPaymentType) writeoffPaymentType).getAuthorization())) {
                changed = true;
                ((WriteoffPaymentType) writeoffPaymentType).setAuthorization(required);
            }
        }

        // The WRITEOFF group is enforced even on entities that were already mapped.
        if (writeoffPaymentType.getPaymentGroup() != PaymentGroup.WRITEOFF) {
            changed = true;
            writeoffPaymentType.setPaymentGroup(PaymentGroup.WRITEOFF);
        }
        return new SearchResult(writeoffPaymentType, changed);
    }

    /**
     * The card defaults (CARD group, cheque on, combinable on) are enforced on the cached or new
     * entity, but toInternal calls this only when no entity was mapped to the key.
     */
    private static SearchResult toCreditCardPaymentType(ExternalPaymentType extPaymentType, ImportResolvingStrategy resolvingStrategy) {
        boolean changed = false;
        NonCashPaymentType paymentType = resolvingStrategy.getOrCreateCachedEntity(
            NonCashPaymentType.class,
            String.valueOf(extPaymentType.id),
            () -> new NonCashPaymentType(
                Guid.next(),
                extPaymentType.name,
                PaymentGroup.CARD,
                RestoServiceLocator.get(EntityManager.class).get(PaymentMethod.class, PredefinedGuids.PAYMENT_METHOD_NONCASH.getId())
            ));

        if (paymentType.getPaymentGroup() != PaymentGroup.CARD) {
            changed = true;
            paymentType.setPaymentGroup(PaymentGroup.CARD);
        }

        if (!paymentType.isPrintCheque()) {
            changed = true;
            paymentType.setPrintCheque(true);
        }

        if (!paymentType.isCombinable()) {
            changed = true;
            paymentType.setCombinable(true);
        }

        // Only an exact match on this fixed name literal binds the entity to the PaymentSystem
        // service registered under the name given below; any other name leaves the payment system
        // as it is.
        if ("Кредитные карты".equals(extPaymentType.name)) {
            PaymentSystem pulsarPaymentSystem = RestoServiceLocator.getInstance().getService(PaymentSystem.class, "pulsarPaymentSystem");
            if (!Objects.equal(paymentType.getPaymentSystem(), pulsarPaymentSystem)) {
                changed = true;
                paymentType.setPaymentSystem(pulsarPaymentSystem);
            }
        }
        return new SearchResult(paymentType, changed);
    }

    /**
     * Lets a group helper hand back both the resolved entity and whether it made edits, which
     * toInternal folds into its own changed flag.
     */
    static class SearchResult {
        @NotNull
        private PaymentType paymentType;
        private boolean changed;

        public SearchResult(@NotNull PaymentType paymentType, boolean changed) {
            this.paymentType = paymentType;
            this.changed = changed;
        }

        @NotNull
        public PaymentType getPaymentType() {
            return paymentType;
        }

        public boolean isChanged() {
            return changed;
        }
    }

    /**
     * Returns null when the id is not mapped to a payment type; nothing is created.
     */
    @Nullable
    public static PaymentType tryGetPaymentType(@NotNull String id, @NotNull ImportResolvingStrategy resolvingStrategy) {
        return resolvingStrategy.tryGetEntity(PaymentType.class, id);
    }

    /**
     * Returns null for an entity with no external key. Otherwise the key must parse as an integer,
     * or Integer.valueOf throws NumberFormatException. isFiscal, setExactPrice and combinable are
     * always filled in, while employeeAuthorization is never set, so re-importing the result
     * leaves writeoff authorization untouched.
     */
    @Nullable
    public static ExternalPaymentType toExternal(PaymentType type, ExportContext mapping) {
        ExternalPaymentType extPaymentType = new ExternalPaymentType();
        String key = mapping.getExternalKey(type, ExportNotFoundBehavior.RETURN_NULL);
        if (key == null) {
            return null;
        }
        extPaymentType.setId(Integer.valueOf(key));
        extPaymentType.setName(type.getName());
        extPaymentType.setPaymentTypeGroup(getPaymentGroupId(type));
        extPaymentType.isFiscal = type.isPrintCheque();
        extPaymentType.setExactPrice = type.isSetExactPrice();
        extPaymentType.combinable = type.isCombinable();
        if (type instanceof VoucherPaymentType) {
            VoucherPaymentType voucherPaymentType = (VoucherPaymentType) type;
            extPaymentType.nominal = voucherPaymentType.getNominal();
            extPaymentType.productsAndGroups = Lists.newArrayList();
            for (ProductTreeEntity productTreeEntity : voucherPaymentType.getProductsAndGroups()) {
                // Product and group keys use getExternalKey's default not-found behaviour, unlike
                // the RETURN_NULL lookup used for the payment type itself.
                extPaymentType.productsAndGroups.add(mapping.getExternalKey(productTreeEntity));
            }
        }

        if (type.getCompatibleCategories() != null) {
            extPaymentType.compatibleCategories = Lists.newArrayList();
            for (ProductCategory category : type.getCompatibleCategories()) {
                // Category keys are exported as integers, matching the Integer list that
                // toInternal converts back to String keys.
                extPaymentType.compatibleCategories.add(mapping.getIntegerExternalKey(category));
            }
        }
        return extPaymentType;
    }

    /**
     * Any type matched by no branch falls back to the cash group. Inside the non-cash branch the
     * voucher check runs last, so a voucher whose payment system name is "plastek" still yields
     * the voucher group.
     */
    public static int getPaymentGroupId(PaymentType paymentType) {
        int paymentGroupId = PAYMENT_GROUP_CASH;
        if (paymentType instanceof CashPaymentType) {
            paymentGroupId = PAYMENT_GROUP_CASH;
        } else if (paymentType instanceof NonCashPaymentType) {
            paymentGroupId = PAYMENT_GROUP_CREDIT_CARD;
            NonCashPaymentType nonCashPaymentType = (NonCashPaymentType) paymentType;
            // Written as java.util.Objects because Guava's Objects is imported; a null payment
            // system name simply fails to match.
            if (java.util.Objects.equals(nonCashPaymentType.getPaymentSystemName(), "plastek")) {
                paymentGroupId = PAYMENT_GROUP_PLASTEK;
            }
            if (paymentType instanceof VoucherPaymentType) {
                paymentGroupId = PAYMENT_GROUP_VOUCHER;
            }
        } else if (paymentType instanceof WriteoffPaymentType) {
            paymentGroupId = PAYMENT_GROUP_COMPANY_WRITEOFF;
        } else if (paymentType instanceof CreditPaymentType) {
            paymentGroupId = PAYMENT_GROUP_CREDIT;
        }
        return paymentGroupId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPaymentTypeGroup() {
        return paymentTypeGroup;
    }

    public void setPaymentTypeGroup(int paymentTypeGroup) {
        this.paymentTypeGroup = paymentTypeGroup;
    }

    public Boolean getEmployeeAuthorization() {
        return employeeAuthorization;
    }

    public void setEmployeeAuthorization(Boolean employeeAuthorization) {
        this.employeeAuthorization = employeeAuthorization;
    }

    /**
     * Accessor pair for isFiscal; the accessor names drop the field's "is" prefix.
     */
    public Boolean getFiscal() {
        return isFiscal;
    }

    public void setFiscal(Boolean fiscal) {
        isFiscal = fiscal;
    }

    public BigDecimal getNominal() {
        return nominal;
    }

    public void setNominal(BigDecimal nominal) {
        this.nominal = nominal;
    }

    public void setSetExactPrice(Boolean setExactPrice) {
        this.setExactPrice = setExactPrice;
    }

    /**
     * Returns the stored list itself, and toExternal adds to that same list when exporting a
     * voucher.
     */
    public List<String> getProductsAndGroups() {
        return productsAndGroups;
    }

    public void setProductsAndGroups(List<String> productsAndGroups) {
        this.productsAndGroups = productsAndGroups;
    }

    public Boolean getCombinable() {
        return combinable;
    }

    public void setCombinable(Boolean combinable) {
        this.combinable = combinable;
    }
}
