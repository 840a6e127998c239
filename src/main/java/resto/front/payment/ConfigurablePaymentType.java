/*
 * Defines a payment type that takes its payment method, fiscal flag and cheque printing from a
 * base payment type, and adds its own document processor and copy count. Each setter wraps its
 * change in updating() and update(). Setting departments also pushes them into the processor when
 * it is multi-department. Validation then reports an error if the processor holds departments the
 * payment type lacks, or if the type is combinable.
 */
package resto.front.payment;

import com.google.common.collect.Sets;

import java.util.Set;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.back.accounting.TransactionType;
import resto.back.sales.ItemSaleEvent;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.MultiDepartmentableEntity;
import resto.config.Conceptual;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNumber;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.Updatable;
import resto.front.processing.DocumentProcessor;
import resto.front.processing.PartiallyProcessableDocument;
import resto.utils.log4j.RestoLogger;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

@DataClass
public class ConfigurablePaymentType extends PaymentType implements Validatable, Conceptual {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * The getters for payment method, fiscal flag and cheque printing all delegate to this field,
     * so they throw a NullPointerException while it is unset.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private PaymentType basePaymentType;

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private DocumentProcessor documentProcessor;

    /**
     * Starts at 1, which matches the declared storage default.
     */
    @Updatable
    @DefaultNumber(1)
    private int docCopiesCount = 1;

    @ConstructorWithoutArgs(publicInSharp = true)
    public ConfigurablePaymentType() {
        super();
    }

    public ConfigurablePaymentType(Guid id) {
        super(id);
    }

    @Override
    public PaymentMethod getDefaultPaymentMethod() {
        return basePaymentType.getDefaultPaymentMethod();
    }

    @Override
    public PaymentMethod getPaymentMethod() {
        return basePaymentType.getPaymentMethod();
    }

    /**
     * Always returns null instead of delegating to the base type.
     */
    @Override
    public TransactionType getTransactionType() {
        return null;
    }

    @Override
    public boolean isFiscalType() {
        return basePaymentType.isFiscalType();
    }

    /**
     * Never usable as a prepayment, whatever the base type allows.
     */
    @Override
    public boolean isAvailableAsPrepay() {
        return false;
    }

    public @org.jetbrains.annotations.NotNull PaymentType getBasePaymentType() {
        return basePaymentType;
    }

    /**
     * updating() must run before the assignment and update() after it; every setter here uses the
     * same bracket.
     */
    public void setBasePaymentType(@org.jetbrains.annotations.NotNull PaymentType basePaymentType) {
        updating();
        this.basePaymentType = basePaymentType;
        update();
    }

    public void setDocumentProcessor(@org.jetbrains.annotations.NotNull DocumentProcessor documentProcessor) {
        updating();
        this.documentProcessor = documentProcessor;
        update();
    }

    public int getDocCopiesCount() {
        return docCopiesCount;
    }

    public void setDocCopiesCount(int docCopiesCount) {
        updating();
        this.docCopiesCount = docCopiesCount;
        update();
    }

    @Override
    public @Nullable DocumentProcessor<?, ItemSaleEvent, ?, ? extends PartiallyProcessableDocument<?, ?>> getDocumentProcessor() {
        return documentProcessor;
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        DocumentProcessor<?, ?, ?, ? extends PartiallyProcessableDocument<?, ?>> paymentDocumentProcessor = getDocumentProcessor();
        if (paymentDocumentProcessor instanceof MultiDepartmentableEntity) {
            Set<DepartmentEntity> paymentTypeDepartments = getDepartments();
            if (paymentTypeDepartments != null) {
                MultiDepartmentableEntity processorDepartmentable = (MultiDepartmentableEntity) paymentDocumentProcessor;
                Set<DepartmentEntity> processorDepartments = processorDepartmentable.getDepartments();
                // Sets.difference takes the processor's set minus the type's set. Processor {A, B}
                // against type {A} leaves {B} and raises an error, while processor {A} against
                // type {A, B} leaves nothing and passes.
                if (processorDepartments != null && !Sets.difference(processorDepartments, paymentTypeDepartments).isEmpty()) {
                    info.error(String.format("Document processor of payment type %s has extra departments", this));
                }
            }
        }
        if (isCombinable()) {
            info.error(String.format("%s is combinable. Configurable payment type cannot be combinable.", this));
        }
    }

    @Override
    protected void doSetDepartments(Set<DepartmentEntity> departments) {
        // The superclass is called first, and then the same set is copied into a multi-department
        // processor so the two match. Processors of other kinds are left unchanged.
        super.doSetDepartments(departments);
        DocumentProcessor<?, ?, ?, ? extends PartiallyProcessableDocument<?, ?>> paymentDocumentProcessor = getDocumentProcessor();
        if (paymentDocumentProcessor instanceof MultiDepartmentableEntity) {
            MultiDepartmentableEntity processorDepartmentable = (MultiDepartmentableEntity) paymentDocumentProcessor;
            processorDepartmentable.setDepartments(departments);
        }
    }

    /**
     * When the superclass holds no departments, this builds a new set of every non-deleted
     * department from the EntityManager on each call, so the result is not null.
     */
    @Override
    public Set<DepartmentEntity> getDepartments() {
        Set<DepartmentEntity> departments = super.getDepartments();
        if (departments == null) {
            EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
            departments = Sets.newHashSet(entityManager.getAllNotDeletedCopy(DepartmentEntity.class));
        }
        return departments;
    }

    @Override
    public boolean isPrintCheque() {
        return basePaymentType.isPrintCheque();
    }

    @Override
    public void setPrintCheque(boolean printCheque) {
        // Only logs an error with a stack trace and does not throw. The argument is ignored
        // because cheque printing always comes from the base type.
        LOG.error.stacktrace(new UnsupportedOperationException("ConfigurablePaymentType.setPrintCheque not supported"));
    }
}
