/*
 * Defines a payment type restricted to the CARD or NON_CASH payment group, adding a linked payment
 * system and many persisted settings to PaymentType, several of them named after particular
 * payment systems. The constructors that take a payment system first run init. Init rejects any
 * other group, copies the system's name into cardTypeName, marks the type combinable and turns on
 * cheque printing only for CARD. Those constructors then call save(). Every setter wraps its
 * assignment between updating() and update(), and a new setter should keep that order. The group,
 * the cheque-printing flag and cardTypeName together decide isFiscalType.
 */
package resto.front.payment;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.TransactionType;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.Updatable;
import resto.front.card.DiscountCardType;
import resto.localization.LocalizedMessages;
import resto.utils.Exceptions;

@DataClass
public class NonCashPaymentType extends PaymentType {

    /**
     * Names checked against cardTypeName in isFiscalType: a non-CARD type whose stored card type
     * name is in this set is never fiscal, even when it prints cheques.
     */
    private static final Set<String> NON_FISCAL_PAYMENT_TYPE_NAMES = Sets.newHashSet(
            PaymentSystemNames.HOIST.getName(),
            PaymentSystemNames.LUCKY_TICKET.getName(),
            PaymentSystemNames.EDELWEISS.getName(),
            PaymentSystemNames.EPITOME.getName(),
            PaymentSystemNames.PETROL_PLUS.getName());

    @ConstructorWithoutArgs(publicInSharp = true)
    protected NonCashPaymentType() {
    }

    public NonCashPaymentType(@NotNull Guid id,
            @NotNull LocalizedMessages name,
            @Nullable PaymentSystem paymentSystem,
            @NotNull PaymentGroup paymentGroup,
            @Nullable PaymentMethod method) {
        super(id, name, paymentGroup, method);
        init(paymentSystem, paymentGroup);
        save();
    }

    /**
     * Unlike the other two constructors, this one skips init and save(). No group check is made,
     * paymentSystem stays null, cardTypeName is left unset, and the combinable and cheque-printing
     * flags keep whatever the superclass gives them.
     */
    public NonCashPaymentType(@NotNull Guid id, @NotNull String name, @NotNull PaymentGroup paymentGroup,
                              @Nullable PaymentMethod method) {
        super(id, name, paymentGroup, method);
        this.paymentSystem = null;
    }

    public NonCashPaymentType(@NotNull Guid id,
                              @NotNull String name,
                              @Nullable PaymentSystem paymentSystem,
                              @NotNull PaymentGroup paymentGroup,
                              @Nullable PaymentMethod method) {
        super(id, name, paymentGroup, method);
        init(paymentSystem, paymentGroup);
        save();
    }

    private void init(@Nullable PaymentSystem paymentSystem, @NotNull PaymentGroup paymentGroup) {
        // Only CARD and NON_CASH pass; any other group makes the exception built by
        // Exceptions.illegalArgument be thrown before paymentSystem or any flag is set.
        if (paymentGroup != PaymentGroup.CARD && paymentGroup != PaymentGroup.NON_CASH) {
            throw Exceptions.illegalArgument("Invalid payment group: %s", paymentGroup);
        }
        this.paymentSystem = paymentSystem;
        updateCardTypeName();
        setCombinable(true);
        // A CARD type prints a cheque by default and a NON_CASH type does not, so under the
        // isFiscalType rule a new NON_CASH type is non-fiscal until cheque printing is switched
        // on.
        setPrintCheque(paymentGroup == PaymentGroup.CARD);
    }
    
    @Override
    public PaymentMethod getDefaultPaymentMethod() {
    	// Looked up on every call through the service locator; the result is whatever
    	// EntityManager holds under the predefined non-cash GUID, not the method passed to the
    	// constructor.
    	EntityManager manager = RestoServiceLocator.get(EntityManager.class);
    	return manager.get(PaymentMethod.class, PredefinedGuids.PAYMENT_METHOD_NONCASH.getId());
    }

    @Override
    @Nullable
    public Set<DepartmentEntity> getDepartments() {
        return super.getDepartments();
    }

    @Nullable
    public PaymentSystem getPaymentSystem() {
        return paymentSystem;
    }

    /**
     * Keeps cardTypeName in step with the new system, but passing null leaves the previous
     * cardTypeName in place because updateCardTypeName only copies a non-null system's name.
     */
    public void setPaymentSystem(@Nullable PaymentSystem paymentSystem) {
        updating();
        this.paymentSystem = paymentSystem;
        updateCardTypeName();
        update();
    }

    @Override
    public TransactionType getTransactionType() {
        return TransactionType.CARD;
    }

    /**
     * && binds tighter than ||, so CARD is always fiscal, and any other group is fiscal only when
     * cheques print and cardTypeName is not in NON_FISCAL_PAYMENT_TYPE_NAMES. Example: a NON_CASH
     * type with printCheque true and a null cardTypeName is fiscal, since contains(null) on the
     * HashSet is false. The same type with printCheque false is not fiscal.
     */
    @Override
    public boolean isFiscalType() {
        return getPaymentGroup() == PaymentGroup.CARD
                || isPrintCheque() && !NON_FISCAL_PAYMENT_TYPE_NAMES.contains(cardTypeName);
    }

    @Override
    public boolean isAvailableAsPrepay() {
        return false;
    }

    @Override
    public boolean isCancelable() {
        return true;
    }

    /**
     * Never clears cardTypeName, so it still holds the last known system name after paymentSystem
     * becomes null.
     */
    private void updateCardTypeName() {
        if (paymentSystem != null) cardTypeName = paymentSystem.getName();
    }

    @Updatable
    @Nullable
    private PaymentSystem paymentSystem;

    @Updatable
    @DefaultNull
    private String cardTypeName;

    public String getCardTypeName() {
        return cardTypeName;
    }

    /**
     * Prefers the live system's name and falls back to the stored cardTypeName, which still holds
     * the last system's name after setPaymentSystem(null). It returns null only when no system was
     * ever set.
     */
    public String getPaymentSystemName() {
        if (paymentSystem != null) {
            return paymentSystem.getName();
        }
        else {
            return getCardTypeName();
        }
    }

    public BigDecimal getNominal() {
        return nominal;
    }

    public void setNominal(BigDecimal nominal) {
        updating();
        this.nominal = nominal;
        update();
    }

    @Updatable
    @DefaultNull
    BigDecimal nominal;

    public Account getRevenueAccount() {
        return revenueAccount;
    }

    public void setRevenueAccount(Account revenueAccount) {
        updating();
        this.revenueAccount = revenueAccount;
        update();
    }

    @Updatable
    @DefaultNull
    Account revenueAccount;

    @Updatable
    @DefaultNumber(2) // по умолчанию для всех печатаем два чека
    private int checksNumber = 2;

    public int getChecksNumber() {
        return this.checksNumber;
    }

    public void setChecksNumber(int checkNumber)
    {
        updating();
        this.checksNumber = checkNumber;
        update();
    }

    @Updatable
    @DefaultBool(true)
    private boolean showSignatureConfirmation = true;

    @Updatable
    @DefaultBool(true)
    private boolean printErrorMessages = true;

    @Updatable
    @DefaultNumber(1)
    private int epitomeDefualtNumber=1;

    @Updatable
    @DefaultNumber(21)
    private int epitomeOutletNumber =21;

    @Updatable
    @DefaultNull
    private Map<Guid,BigDecimal> epitomeCategoryMapping = new HashMap<>();

    @Updatable
    @DefaultBool(false)
    private boolean epitomePrepaidOnly = false;

    @Updatable
    @DefaultNumber(21)
    private int edelweissDepartmentCode = 21;

    @Updatable
    @DefaultBool(true)
    private boolean hoistCanEditRoomNumber = true;

    public boolean isShowSignatureConfirmation() {
        return showSignatureConfirmation;
    }

    public boolean isPrintErrorMessages()
    {
        return this.printErrorMessages;
    }

    public void setPrintErrorMessages(boolean value)
    {
        updating();
        this.printErrorMessages = value;
        update();
    }

    public boolean isEpitomePrepaidOnly() {
        return epitomePrepaidOnly;
    }

    public void setEpitomePrepaidOnly(boolean epitomePrepaidOnly) {
        updating();
        this.epitomePrepaidOnly = epitomePrepaidOnly;
        update();
    }

    /**
     * Returns the stored map itself, so changes made through it skip the updating() and update()
     * calls that setEpitomCategoryMapping makes.
     */
    public Map<Guid, BigDecimal> getEpitomeCategoryMapping() {
        return epitomeCategoryMapping;
    }

    public void setEpitomCategoryMapping(Map<Guid, BigDecimal> epitomeCategoryMapping) {
        updating();
        this.epitomeCategoryMapping = epitomeCategoryMapping;
        update();
    }

    public int getEpitomeDefualtNumber() {
        return epitomeDefualtNumber;
    }

    public void setEpitomeDefualtNumber(int epitomeDefualtNumber) {
        updating();
        this.epitomeDefualtNumber = epitomeDefualtNumber;
        update();
    }

    public int getEpitomeOutletNumber() {
        return epitomeOutletNumber;
    }

    public void setEpitomeOutletNumber(int epitomeOutletNumber) {
        updating();
        this.epitomeOutletNumber = epitomeOutletNumber;
        update();
    }

    public int getEdelweissDepartmentCode() {
        return edelweissDepartmentCode;
    }

    public void setEdelweissDepartmentCode(int edelweissDepartmentCode) {
        updating();
        this.edelweissDepartmentCode = edelweissDepartmentCode;
        update();
    }

    public boolean getHoistCanEditRoomNumber() {
        return hoistCanEditRoomNumber;
    }

    public void setHoistCanEditRoomNumber(boolean hoistCanEditRoomNumber) {
        updating();
        this.hoistCanEditRoomNumber = hoistCanEditRoomNumber;
        update();
    }


    @Updatable
    @DefaultBool(false)
    private boolean proccessAsDiscount = false;

    public boolean isProccessAsDiscount() {
        return proccessAsDiscount;
    }

    public void setProccessAsDiscount(boolean proccessAsDiscount) {
        updating();
        this.proccessAsDiscount = proccessAsDiscount;
        update();
    }

    @Updatable
    @DefaultBool(false)
    private boolean fiscalizeAsDiscount = false;

    public boolean isFiscalizeAsDiscount() {
        return fiscalizeAsDiscount;
    }

    public void setFiscalizeAsDiscount(boolean fiscalizeAsDiscount) {
        updating();
        this.fiscalizeAsDiscount = fiscalizeAsDiscount;
        update();
    }

    @Updatable
    @DefaultBool(false)
    private boolean fiscalizeZeroBill = false;

    public boolean isFiscalizeZeroBill() {
        return fiscalizeZeroBill;
    }

    public void setFiscalizeZeroBill(boolean fiscalizeZeroBill) {
        updating();
        this.fiscalizeZeroBill = fiscalizeZeroBill;
        update();
    }

    @Updatable
    @DefaultNull
    @Nullable
    private DiscountCardType replaceDiscount;

    @Nullable
    public DiscountCardType getReplaceDiscount() {
        return replaceDiscount;
    }

    public void setReplaceDiscount(@Nullable DiscountCardType replaceDiscount) {
        updating();
        this.replaceDiscount = replaceDiscount;
        update();
    }

    @Updatable
    @DefaultBool(false)
    private boolean canDisplayChange = false;

    public boolean isCanDisplayChange() {
        return canDisplayChange;
    }

    public void setCanDisplayChange(boolean canDisplayChange) {
        updating();
        this.canDisplayChange = canDisplayChange;
        update();
    }

}
