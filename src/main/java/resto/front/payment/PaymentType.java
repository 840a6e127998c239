/*
 * Models a persisted, cached payment type. It holds cheque printing flags, payment group and
 * method, department binding, compatible categories and integration settings, and leaves the
 * default method, transaction type and prepay availability to subclasses. Every setter wraps its
 * assignment between updating() and update(), and validate requires a payment method whenever a
 * cheque is printed. Department availability is a nullable set in which null means all
 * departments, and canReplicateTo and getAllDepartments both read it that way.
 * isReferencedByAnotherObject scans an export collection for configurable payment types, tips
 * types and groups that point at this type within the given departments, using getAllDepartments
 * to widen a configurable type's departments by its descendants.
 */
package resto.front.payment;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.InitializingBean;

import resto.DisplayableException;
import resto.back.accounting.CashFlowCategory;
import resto.back.accounting.TipsType;
import resto.back.accounting.TransactionType;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.WithDocumentProcessor;
import resto.back.store.ProductCategory;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.MultiDepartmentableEntity;
import resto.config.Conception;
import resto.config.Conceptual;
import resto.config.Group;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.ObsoleteFields;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.card.DiscountCardType;
import resto.front.processing.DocumentProcessor;
import resto.front.processing.PartiallyProcessableDocument;
import resto.localization.LocalizedMessages;
import resto.localization.generated.RestoServerErrors;
import resto.utils.WithCode;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

/**
 * Тип оплаты
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
@ObsoleteFields({"amountEditable"})
public abstract class PaymentType extends LocalizableNamePersistedEntity implements InitializingBean, MultiDepartmentableEntity, Conceptual, WithCode, Validatable,
        WithDocumentProcessor {
    // When true, validate requires paymentMethod to be set, and isFiscalType reports true if the
    // group is also NON_CASH; setPrintCheque(false) clears paymentMethod.
    @Updatable
    private boolean printCheque;
    /**
     * Способ платежа, соответсвующий данному типу оплаты.
     * <p>
     * Если null, соответсвие не определено.
     * <p>
     * Для фискального типа оплаты должен быть задан
     */
    @Updatable
    @DefaultNull
    @Nullable
    protected PaymentMethod paymentMethod = null;
    /**
     * если true, то чек оплаты вместе с фикальным чеком
     * выведется в нефикальном чеке
     * По умолчению все чеки оплат, о которых ничего неизвестно,
     * кроме как то, что они нефискальные, будут выведены в нефискальном чеке
     * Если чек оплаты фискальный, то параметр не имеет смысла
     */
    @Updatable
    @DefaultBool(true)
    private boolean printNonFiscalCheque = true;

    /**
     * Название оплаты на чеке
     */
    @Updatable
    private String chequeCaption;

    /**
     * Признак того, что можно комбинировать с другими типами оплат в рамках одного заказа
     */
    @Updatable
    private boolean combinable;

    /**
     * К какой категории относится чек
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private PaymentGroup paymentGroup;

    /**
     * Комментарий
     */
    @Updatable
    @DefaultNull
    private String comment;

    /**
     * Скрывать на фронте
     */
    @Updatable
    @DefaultBool(false)
    private boolean hideInFront = false;

    /**
     * Отделения, которым доступен этот чек
     */
    @Updatable
    @DefaultNull
    @Nullable
    private Set<DepartmentEntity> departments;

    /**
     * Скидка, связанная с типом оплаты (если тип оплаты сертификат).
     */
    @Updatable
    @DefaultNull
    private DiscountCardType discount;

    /**
     * Коллекция категорий товаров, на которые можно расплатиться данным платёжным средством
     */
    @Updatable
    @DefaultNull
    private Collection<ProductCategory> compatibleCategories;

    /**
     * Сколько экземпляров чека оплаты по карте требуется пробить на ККМ.
     */
    @Updatable
    @DefaultNumber(0)
    private int cashMemoChequeCopiesCount;

    /**
     * Если true, при оплате данным типом оплаты открывается денежный ящик
     */
    @Updatable
    @DefaultBool(true)
    private boolean openCashDrawerOnPay = true;

    /**
     * Если true, пульт блокирует расчет по такой оплате,
     * если полученные изменения от внесенных денег больше нуля.
     */
    @Updatable
    @DefaultBool(false)
    private boolean setExactPrice;

    /**
     * В какую категорию записывать внесения/изъятия.
     */
    @Updatable
    @DefaultNull
    @Nullable
    private CashFlowCategory cashFlowCategory;

    /**
     * Если true, можно использовать внешнее приложение для создания документа оплаты.
     */
    @Updatable
    @DefaultBool(false)
    private boolean canBeCreatedExternallyFromBiz = false;

    /**
     * Код для интеграций
     */
    @Updatable
    @DefaultNull
    @Nullable
    private String code;

    /**
     * Тип обработчика, который должен применяться при проведении документов данного типа оплаты.
     */
    @Updatable
    private PaymentProcessingType paymentProcessingType;

    /**
     * Признак применимости данного типа оплаты, т.е. необходимо ли использовать и отображать данный тип оплаты.
     */
    @Updatable
    @DefaultBool(true)
    private boolean isApplicablePaymentType = true;

    protected PaymentType() {
    }

    // Passes an empty string up as the name.
    protected PaymentType(@org.jetbrains.annotations.NotNull Guid id) {
        super(id, "");
    }

    // Sets group and method by direct assignment, bypassing the setters, so no updating()/update()
    // pair runs during construction.
    protected PaymentType(@org.jetbrains.annotations.NotNull Guid id, @org.jetbrains.annotations.NotNull String name, @org.jetbrains.annotations.NotNull PaymentGroup paymentGroup, @Nullable PaymentMethod paymentMethod) {
        super(id, name);
        this.paymentGroup = paymentGroup;
        this.paymentMethod = paymentMethod;
    }

    // Same as the name constructor, except the name comes from a localized message resource.
    protected PaymentType(@org.jetbrains.annotations.NotNull Guid id, @org.jetbrains.annotations.NotNull LocalizedMessages resourceId, @org.jetbrains.annotations.NotNull PaymentGroup paymentGroup, @Nullable PaymentMethod paymentMethod) {
        super(id, resourceId);
        this.paymentGroup = paymentGroup;
        this.paymentMethod = paymentMethod;
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        // Records an error, with a user-facing message that carries the type's name, when a cheque
        // is printed but no method is set; e.g. printCheque true with paymentMethod null fails,
        // while printCheque false passes whatever the method.
        if (printCheque && paymentMethod == null) {
            info.error(
                    String.format("The method of fiscal payment type can not be null. %s", this),
                    DisplayableException.error(RestoServerErrors.PaymentType_is_fiscal_but_hasnt_payment_method, getName())
            );
        }
    }

    /**
     * Возвращает способ платежа, соответсвующий данному типу оплаты или <code>null</code>,
     * если соответсвие не определено.
     *
     * @return Способ платежа, соответсвующий данному типу оплаты или <code>null</code>,
     */
    @Nullable
    public abstract PaymentMethod getDefaultPaymentMethod();

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        updating();
        this.comment = comment;
        update();
    }

    public boolean isPrintCheque() {
        return printCheque;
    }

    public void setPrintCheque(boolean printCheque) {
        updating();
        this.printCheque = printCheque;
        // Turning cheque printing off also drops the payment method; turning it on keeps whatever
        // method is already set, and validate then demands one.
        if (!printCheque) {
            paymentMethod = null;
        }
        update();
    }

    /**
     * Способ платежа, соответсвующий данному типу оплаты.
     *
     * @return способ платежа или <code>null</code>, если соответсвие не определено
     */
    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(@Nullable final PaymentMethod paymentMethod) {
        updating();
        this.paymentMethod = paymentMethod;
        update();
    }

    /**
     * если true, то чек оплаты вместе с фикальным чеком
     * выведется в нефикальном чеке
     * По умолчению все чеки оплат, о которых ничего неизвестно,
     * кроме как то, что они нефискальные, будут выведены в нефискальном чеке
     * Если чек оплаты фискальный, то параметр не имеет смысла
     */
    public boolean isPrintNonFiscalCheque() {
        return printNonFiscalCheque;
    }

    public void setPrintNonFiscalCheque(boolean printNonFiscalCheque) {
        updating();
        this.printNonFiscalCheque = printNonFiscalCheque;
        update();
    }

    public String getChequeCaption() {
        // Falls back to the entity name only when no caption has been set at all.
        return chequeCaption != null ? chequeCaption : getName();
    }

    public void setChequeCaption(String chequeCaption) {
        updating();
        this.chequeCaption = chequeCaption;
        update();
    }

    /**
     * Признак того, что тип оплаты может выдавать сдачу
     */
    public boolean isCanGiveAChange() {
        // Base answer is false; no field backs this flag.
        return false;
    }

    public boolean isCombinable() {
        return combinable;
    }

    public void setCombinable(boolean combinable) {
        updating();
        this.combinable = combinable;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public PaymentGroup getPaymentGroup() {
        return paymentGroup;
    }

    public void setPaymentGroup(@org.jetbrains.annotations.NotNull PaymentGroup paymentGroup) {
        updating();
        this.paymentGroup = paymentGroup;
        update();
    }

    public abstract TransactionType getTransactionType();

    // Spring calls this once bean properties are set; it merges this instance into the entity
    // manager so a configured bean is saved or updated as a persisted entity.
    public void afterPropertiesSet() throws Exception {
        RestoServiceLocator.get(EntityManager.class).mergeSaveOrUpdate(this);
    }

    public String getClassName() {
        return getClass().getName();
    }

    public boolean isFiscalType() {
        // Fiscal only when both conditions hold; e.g. NON_CASH with printCheque true is fiscal,
        // but NON_CASH with printCheque false, or another group with printCheque true, is not.
        return paymentGroup == PaymentGroup.NON_CASH && printCheque;
    }

    public abstract boolean isAvailableAsPrepay();

    public boolean isCancelable() {
        // Base answer is false.
        return false;
    }

    public boolean isHideInFront() {
        return hideInFront;
    }

    public void setHideInFront(boolean hideInFront) {
        updating();
        this.hideInFront = hideInFront;
        update();
    }

    @Nullable
    @Override
    public Set<DepartmentEntity> getDepartments() {
        return departments;
    }

    @Override
    public void setDepartments(Set<DepartmentEntity> departments) {
        updating();
        // The assignment goes through doSetDepartments so that it happens inside the
        // updating()/update() pair.
        doSetDepartments(departments);
        update();
    }

    // Only assigns the field, storing the given set itself rather than a copy, and does no
    // updating()/update() of its own.
    protected void doSetDepartments(Set<DepartmentEntity> departments) {
        this.departments = departments;
    }

    @Nullable
    public DocumentProcessor<?, ItemSaleEvent, ?, ? extends PartiallyProcessableDocument<?, ?>> getDocumentProcessor() {
        // Every payment type uses the default item-sale processor unless a subclass overrides
        // this, and getConception is derived from it.
        return ItemSaleEvent.DEFAULT_DOCUMENT_PROCESSOR;
    }

    public DiscountCardType getDiscount() {
        return discount;
    }

    public void setDiscount(DiscountCardType discount) {
        updating();
        this.discount = discount;
        update();
    }

    @Nullable
    public CashFlowCategory getCashFlowCategory() {
        return cashFlowCategory;
    }

    public void setCashFlowCategory(@Nullable CashFlowCategory cashFlowCategory) {
        updating();
        this.cashFlowCategory = cashFlowCategory;
        update();
    }

    @Override
    public Conception getConception() {
        final DocumentProcessor<?, ?, ?, ? extends PartiallyProcessableDocument<?, ?>> processor = getDocumentProcessor();
        // Conception follows the document processor, so it is null whenever getDocumentProcessor
        // returns null.
        return processor != null ? processor.getConception() : null;
    }

    @Override
    public void setConception(@Nullable Conception conception) {
        // Conception cannot be assigned directly because it is always derived from the document
        // processor.
        throw new UnsupportedOperationException();
    }

    public boolean isCanBeCreatedExternallyFromBiz() {
        return canBeCreatedExternallyFromBiz;
    }

    public void setCanBeCreatedExternallyFromBiz(boolean canBeCreatedExternallyFromBiz) {
        updating();
        this.canBeCreatedExternallyFromBiz = canBeCreatedExternallyFromBiz;
        update();
    }

    /**
     * Возвращает тип обработки данного типа оплаты.
     * Подробнее см {@link PaymentProcessingType}
     */
    public PaymentProcessingType getPaymentProcessingType() {
        // An unset processing type reads as INTERNAL, so callers never receive null here.
        return paymentProcessingType == null ? PaymentProcessingType.INTERNAL : paymentProcessingType;
    }

    public void setPaymentProcessingType(PaymentProcessingType paymentProcessingType) {
        updating();
        this.paymentProcessingType = paymentProcessingType;
        update();
    }

    public boolean isApplicablePaymentType() {
        return isApplicablePaymentType;
    }

    public void setIsApplicablePaymentType(boolean isApplicablePaymentType) {
        updating();
        this.isApplicablePaymentType = isApplicablePaymentType;
        update();
    }

    @Nullable
    public String getCode() {
        return code;
    }

    public void setCode(@Nullable String code) {
        updating();
        this.code = code;
        update();
    }

    /**
     * Определение возможности клонирования типа оплаты на целевое отделение.
     * @param targetDepartment целевое отделение
     * @return {@code True} если привязок к отделению у типа оплаты нет или список привязок
     * содержит целевое отделение.
     */
    public boolean canReplicateTo(DepartmentEntity targetDepartment) {
        Set<DepartmentEntity> paymentTypeDepartments = getDepartments();
        // A null set means available everywhere, so any target is accepted; e.g. departments {A,
        // B} allow A but refuse C, and an empty set refuses every target.
        if (paymentTypeDepartments == null) return true;
        return paymentTypeDepartments.contains(targetDepartment);
    }

    public boolean isSetExactPrice() {
        return setExactPrice;
    }

    public void setSetExactPrice(boolean setExactPrice) {
        updating();
        this.setExactPrice = setExactPrice;
        update();
    }

    public Collection<ProductCategory> getCompatibleCategories() {
        return compatibleCategories;
    }

    public void setCompatibleCategories(Collection<ProductCategory> compatibleCategories) {
        updating();
        this.compatibleCategories = compatibleCategories;
        update();
    }

    /**
     * Проверяет, ссылаются ли на данный тип оплаты другие объекты
     * (настраиваемые типы оплат, типы чаевых, группы), относящиеся к указанным отделениям.
     *
     * @param entitiesExport коллекция экспортируемых сущностей
     * @param departmentIds  идентификаторы отделений
     * @return <code>true</code> если на тип оплаты ссылается другой объект, в противном случае <code>false</code>
     */
    @Override
    public boolean isReferencedByAnotherObject(@org.jetbrains.annotations.NotNull Collection<CachedEntity> entitiesExport, @org.jetbrains.annotations.NotNull Set<Guid> departmentIds) {
        // Walks the export collection and returns as soon as one entity decides the answer;
        // reaching the end means none did.
        for (CachedEntity cachedEntity : entitiesExport) {
            if (cachedEntity instanceof ConfigurablePaymentType) {
                ConfigurablePaymentType configurablePaymentType = (ConfigurablePaymentType) cachedEntity;
                // Only configurable types built on this type count, and their departments are
                // widened by those of their own descendants.
                if (configurablePaymentType.getBasePaymentType().getId().equals(this.getId())) {
                    Set<DepartmentEntity> configurablePaymentTypeDepartments = PaymentType.getAllDepartments(configurablePaymentType, entitiesExport);
                    // Null from getAllDepartments means some type in the chain is available in all
                    // departments, so any requested department is covered.
                    if (configurablePaymentTypeDepartments == null) {
                        return true;
                    }
                    Set<Guid> configurablePaymentTypeDepartmentIds = configurablePaymentTypeDepartments.stream()
                            .map(Entity::getId)
                            .collect(Collectors.toSet());
                    // Intersects a freshly collected id set, so the entities' own department sets
                    // stay untouched; e.g. departments {D1, D2} against requested {D2, D3} leaves
                    // {D2} and reports a reference.
                    configurablePaymentTypeDepartmentIds.retainAll(departmentIds);
                    if (!configurablePaymentTypeDepartmentIds.isEmpty()) {
                        return true;
                    }
                }
            } else if (cachedEntity instanceof TipsType) {
                TipsType tipsType = (TipsType) cachedEntity;
                // A tips type refers to this type if any of its tips payment infos names it by id.
                boolean hasPaymentType = tipsType.getTipsPaymentInfos().stream()
                        .anyMatch(tpi -> tpi.getPaymentType().getId().equals(this.getId()));
                if (hasPaymentType) {
                    // Null departments on the tips type mean all departments, so it covers any
                    // request.
                    if (tipsType.getDepartments() == null) {
                        return true;
                    }
                    Set<Guid> tipsTypeDepartmentIds = tipsType.getDepartments().stream()
                            .map(Entity::getId)
                            .collect(Collectors.toSet());
                    // Same intersection as for configurable types, again on a freshly built set.
                    tipsTypeDepartmentIds.retainAll(departmentIds);
                    if (!tipsTypeDepartmentIds.isEmpty()) {
                        return true;
                    }
                }
            } else if (cachedEntity instanceof Group) {
                Group group = (Group) cachedEntity;
                // The default is checked first, and the excluded list is scanned only when this
                // type is not the group's default.
                boolean isDefaultPaymentType = group.getDefaultPaymentType() != null && group.getDefaultPaymentType().getId().equals(this.getId());
                boolean isExcludedPaymentType = !isDefaultPaymentType && group.getExcludedPaymentTypes().stream().anyMatch(it -> it.getId().equals(this.getId()));
                if ((isDefaultPaymentType || isExcludedPaymentType)) {
                    if (group.getDepartment() == null) {
                        continue;
                    }
                    // A group bound to a department counts only when that single department is
                    // among the requested ids.
                    if (departmentIds.contains(group.getDepartment().getId())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Возвращает множество всех отделений типа оплаты и его потомков.
     * Если у типа оплаты или у любого из его потомков список отделений не задан (null), то вернется null.
     */
    @Nullable
    public static Set<DepartmentEntity> getAllDepartments(@org.jetbrains.annotations.NotNull PaymentType paymentType, @org.jetbrains.annotations.NotNull Collection<CachedEntity> entitiesExport) {
        if (paymentType.getDepartments() == null) return null; // пустое значение значит что тип оплаты/чек оплаты доступен во всех отделениях
        // Copies into a new set so that adding descendants' departments never alters the entity's
        // own set.
        Set<DepartmentEntity> result = new HashSet<>(paymentType.getDepartments());
        for (CachedEntity cachedEntity : entitiesExport) {
            // Recurses into every configurable type built on this one, so chains of configurable
            // types are followed to any depth.
            if (cachedEntity instanceof ConfigurablePaymentType && ((ConfigurablePaymentType) cachedEntity).getBasePaymentType().getId().equals(paymentType.getId())) {
                Set<DepartmentEntity> singleResult = getAllDepartments((ConfigurablePaymentType) cachedEntity, entitiesExport);
                // One descendant with null departments makes the whole result null; e.g. base {A},
                // child {B} and grandchild {C} give {A, B, C}, while a grandchild with null gives
                // null.
                if (singleResult != null) result.addAll(singleResult);
                else return null;
            }
        }
        return result;
    }

}
