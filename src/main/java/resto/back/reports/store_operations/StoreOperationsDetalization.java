/*
 * Defines the groupings of the store turnover report and, for each one, how it adds columns to a
 * grouped query and how it copies one result row into a report item. A caller invokes
 * appendProjection on each chosen handler with one ProjectionBuilder, runs the query, then passes
 * every CriteriaResult row to the returned ResultHandlers. Those closures read values through the
 * same projection objects they appended, so a ResultHandler only fits rows of the query built from
 * its builder. The toFlag argument selects the destination side of a transaction when true and the
 * source side when false, and several handlers negate source-side values. PRODUCT_NDS reuses the
 * STORE and PRODUCT_NDS_PERCENT handlers to work out tax figures.
 */
package resto.back.reports.store_operations;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Transient;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionType;
import resto.back.documents.DocumentType;
import resto.back.reports.DateDetalization;
import resto.back.store.Product;
import resto.back.store.ProductIncomeTransaction;
import resto.back.store.Store;
import resto.back.store.StoreUtil;
import resto.chain.corporation.CorporationService;
import resto.db.DataClassEntityField;
import resto.db.Guid;
import resto.db.hibernate.ConstantProjection;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.TypedProjection;
import resto.front.User;
import resto.localization.enums.LocalizableName;
import resto.utils.DateInfo;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.ProductHelper;
import resto.utils.math.Decimal;

/**
 * Возможные группировки в отчете оборотной ведомости
 */
@DataClassEntityField
public enum StoreOperationsDetalization implements LocalizableName {
    OPERATIONAL_DATE("Учетный день операции/документа", new DefaultHandler<DateInfo>() {
        @Override protected TypedProjection<DateInfo> createProjection(StoreOperationsReportGrouping grouping, boolean toFlag) {
            DateDetalization detalization = grouping.getDateDetalization();
            // Without a date detalization, or with a trivial one, a constant null projection is
            // used, so every row gets a null operational date.
            if (detalization == null || detalization.isTrivial()) {
                return (TypedProjection) ConstantProjection.getNull();
            }

            // The transaction date column is bucketed by the detalization's own handler, using the
            // corporation's date format settings.
            TypedProjection<Date> projDate = detalization.getHandler().getTypedProjection(
                    CorporationService.getCorporation().getDateFormatSettings(), AccountingTransaction.DATE.getName());

            // Each bucketed date is moved back one day before being wrapped in DateInfo, so a row
            // bucketed at day N is reported under day N-1.
            return ProjectionBuilder.transform(projDate,
                    date -> DateInfo.of(DateUtils.toDate(DateUtils.toLocalDateTime((Date) date).minusDays(1)))
            );
        }
        @Override protected void setValueInternal(StoreOperationsReportGrouping grouping, boolean toFlag, StoreOperationsReportItem item, DateInfo value) {item.setOperationalDate(value);}
    }),
    OPERATION_TYPE("Тип операции/документа", new DefaultHandler<TransactionType>() {
        @Override protected TypedProjection<TransactionType> createProjection(StoreOperationsReportGrouping grouping, boolean toFlag) {return AccountingTransaction.TYPE.typedGroupValue();}
        @Override protected void setValueInternal(StoreOperationsReportGrouping grouping, boolean toFlag, StoreOperationsReportItem item, TransactionType value) {
            // A null type leaves both the type and the document type of the item untouched.
            if (value != null) {
                item.setType(value);
                item.setDocumentType(DocumentType.fromTransactionType(value));
            }
        }
    }),
    OPERATION_DIRECTION("Приход/Расход", (builder, grouping, toFlag) -> {
        // The amount comes from the side picked by toFlag, and the type is read as well for when
        // the amount gives no direction.
        TypedProjection<Decimal> projAmount = AccountingTransaction.getPartProperties(toFlag).getAmount().typedGroupValue();
        TypedProjection<TransactionType> projType = AccountingTransaction.TYPE.typedGroupValue();

        builder.appendAll(projAmount, projType);

        return (item, result) -> {
            Decimal amount = result.get(projAmount);
            TransactionType type = result.get(projType);
            // A non-zero amount decides the direction: with toFlag true, +5 gives incoming; with
            // toFlag false, -3 gives incoming (false == false) and +3 gives outgoing.
            if (amount != null && amount.signum() != 0) {
                item.setIncoming(amount.signum() > 0 == toFlag);
            } else if (type != null) {
                item.setIncoming(type.getPartType(toFlag).isStoreIncome());
            }
        };
    }),
    OPERATION("Дата и номер операции/документа", (builder, grouping, toFlag) -> {
        TypedProjection<String> projNum = AccountingTransaction.NUM.typedGroupValue();
        TypedProjection<Guid> projId = AccountingTransaction.DOCUMENT_ID.typedGroupValue();
        TypedProjection<Date> projDate = AccountingTransaction.DATE.typedGroupValue();

        // All three document columns are appended, so rows are split per document.
        builder.appendAll(projId, projNum, projDate);

        return (item, result) -> {
            item.setDocumentNum(result.get(projNum));
            item.setDocumentId(result.get(projId));
            item.setDate(result.get(projDate));
        };
    }),
    /**
     * AnalyticHandler returns its second projection when toFlag is true, so this reads the
     * destination account then and the source account otherwise.
     */
    STORE("Основной склад", new AnalyticHandler<Account>(
            AccountingTransaction.FROM.getAccount().typedGroupValue(),
            AccountingTransaction.TO.getAccount().typedGroupValue()) {
        @Override protected void setValueInternal(StoreOperationsReportGrouping grouping, boolean toFlag, StoreOperationsReportItem item, Account value) {
            // Accounts that are not stores leave the primary store unset.
            if (value instanceof Store) {
                item.setPrimaryStore((Store) value);
            }
        }
    }),
    /**
     * The projections are swapped relative to STORE, so this always reads the account on the side
     * opposite the primary store.
     */
    SECONDARY_ACCOUNT("Корреспондирующий склад/счет", new AnalyticHandler<Account>(
            AccountingTransaction.TO.getAccount().typedGroupValue(),
            AccountingTransaction.FROM.getAccount().typedGroupValue()) {
        @Override protected void setValueInternal(StoreOperationsReportGrouping grouping, boolean toFlag, StoreOperationsReportItem item, Account value) {
            item.setSecondaryAccount(value);
        }
    }),
    /**
     * Like SECONDARY_ACCOUNT, this reads the counteragent on the side opposite the primary store.
     */
    SECONDARY_COUNTERAGENT("Контрагент", new AnalyticHandler<User>(
            AccountingTransaction.TO.getCounteragent().typedGroupValue(),
            AccountingTransaction.FROM.getCounteragent().typedGroupValue()) {
        @Override protected void setValueInternal(StoreOperationsReportGrouping grouping, boolean toFlag, StoreOperationsReportItem item, User value) {
            item.setSecondaryCounteragent(value);
        }
    }),
    /**
     * A primary ProductHandler reads the product and amount on the side picked by toFlag.
     */
    PRODUCT("Ингредиент", new ProductHandler(true) {
        @Override protected void setValues(StoreOperationsReportItem item, @Nullable Product product, @NotNull BigDecimal amount) {
            item.setProduct(product);
            if (product != null) {
                // The estimated purchase price is copied only when a product is present.
                item.setFirstEstimatedPurchasePrice(product.getEstimatedPurchasePrice());
            }
            item.setAmount(DecimalUtils.guardNulls(amount));
        }
    }),
    PRODUCT_GROUP("Группа товара", new ProductHandler(true) {
        @Override protected void setValues(StoreOperationsReportItem item, @Nullable Product product, @NotNull BigDecimal amount) {
            item.setProductGroup(product != null ? product.getParent() : null);
        }
    }),
    PRODUCT_CATEGORY("Категория товара", new ProductHandler(true) {
        @Override protected void setValues(StoreOperationsReportItem item, @Nullable Product product, @NotNull BigDecimal amount) {
            item.setProductCategory(product != null ? product.getCategory() : null);
        }
    }),
    /**
     * Combines store, NDS percent, stored NDS sum and total sum into the item's sum, NDS, sum
     * without NDS and cost.
     */
    PRODUCT_NDS("НДС", new Handler() {
        @Override public ResultHandler appendProjection(ProjectionBuilder builder, StoreOperationsReportGrouping grouping, boolean toFlag) {
            // Both helper handlers append their projections to the same builder; their values go
            // only into a scratch item below, so the report item is not touched by them.
            ResultHandler ndsPercentHandler = PRODUCT_NDS_PERCENT.getHandler().appendProjection(builder, grouping, toFlag);
            ResultHandler storeHandler = STORE.getHandler().appendProjection(builder, grouping, toFlag);

            TypedProjection<TransactionType> projType = AccountingTransaction.TYPE.typedGroupValue();
            TypedProjection<BigDecimal> projSumNds = AccountingTransaction.SUM_NDS.typedSum();
            TypedProjection<Decimal> projSum = AccountingTransaction.SUM.typedSum();

            builder.appendAll(projType, projSumNds);

            return (item, result) -> {
                StoreOperationsReportItem tempItem = new StoreOperationsReportItem();
                storeHandler.setValue(tempItem, result);
                BigDecimal sum = DecimalUtils.guardNulls(result.get(projSum)).toBigDecimal();
                // Source-side sums are negated, the same sign rule ProductHandler uses for
                // amounts.
                if (!toFlag) {
                    sum = sum.negate();
                }

                BigDecimal sumNds = result.get(projSumNds);
                boolean costsWithoutNds = StoreUtil.isUsingCostsWithoutNds(tempItem.getPrimaryStore());
                // With no stored NDS sum, it is computed by StoreUtil from the sum and the
                // product's NDS percent, using getSumNdsFromSumWithoutNds when the primary store
                // keeps costs without NDS and getSumNds otherwise.
                if (sumNds == null) {
                    ndsPercentHandler.setValue(tempItem, result);

                    BigDecimal ndsPercent = tempItem.getNdsPercent();
                    sumNds = costsWithoutNds
                            ? StoreUtil.getSumNdsFromSumWithoutNds(sum, ndsPercent)
                            : StoreUtil.getSumNds(sum, ndsPercent);
                } else if (!toFlag) {
                    sumNds = sumNds.negate();
                }

                // если расход не указывается с НДС, то рассчитываем сумму с НДС
                if (costsWithoutNds) {
                    // Example: sum 100 and NDS 20 give sum 120, sum without NDS 100 and cost 100;
                    // for other stores, sum 120 and NDS 20 give 100 without NDS and cost 120, and
                    // the item sum is not set here.
                    sum = sum.add(sumNds);
                    item.setSum(sum);
                }
                BigDecimal sumWithoutNds = sum.subtract(sumNds);
                item.setSumWithoutNds(sumWithoutNds);
                item.setSumNds(sumNds);
                item.setCost(costsWithoutNds ? sumWithoutNds : sum);
            };
        }
    }),
    PRODUCT_NDS_PERCENT("Ставка НДС", (builder, grouping, toFlag) -> {
        TypedProjection<Product> projProduct = AccountingTransaction.getPartProperties(toFlag).getProduct().typedGroupValue();
        TypedProjection<BigDecimal> projNdsPercent = ProductIncomeTransaction.NDS_PERCENT.typedGroupValue();

        builder.appendAll(projProduct, projNdsPercent);
        // The transaction type is also appended as a grouping column, but it is not read back by
        // this handler.
        builder.append(AccountingTransaction.TYPE.typedGroupValue());

        return (item, result) -> {
            BigDecimal ndsPercent = result.get(projNdsPercent);
            Product product = result.get(projProduct);
            // Rows without a product set no percent at all.
            if (product == null) {
                return;
            }

            // Without a percent on the income transaction, the product's own VAT percent from
            // ProductHelper is used.
            if (ndsPercent == null) {
                ndsPercent = ProductHelper.getVatPercent(product);
            }
            item.setNdsPercent(ndsPercent);
        };
    }),
    /**
     * A secondary ProductHandler reads the side opposite the one picked by toFlag.
     */
    SECONDARY_PRODUCT("Блюдо/заготовка", new ProductHandler(false) {
        @Override protected void setValues(StoreOperationsReportItem item, @Nullable Product product, @NotNull BigDecimal amount) {
            item.setSecondaryProduct(product);
            if (product != null) {
                item.setSecondEstimatedPurchasePrice(product.getEstimatedPurchasePrice());
            }
            item.setSecondaryAmount(amount);
        }
    }),
    SECONDARY_PRODUCT_GROUP("Группа блюда/заготовки", new ProductHandler(false) {
        @Override protected void setValues(StoreOperationsReportItem item, @Nullable Product product, @NotNull BigDecimal amount) {
            item.setSecondaryProductGroup(product != null ? product.getParent() : null);
        }
    }),
    SECONDARY_PRODUCT_CATEGORY("Категория блюда/заготовки", new ProductHandler(false) {
        @Override protected void setValues(StoreOperationsReportItem item, @Nullable Product product, @NotNull BigDecimal amount) {
            item.setSecondaryProductCategory(product != null ? product.getCategory() : null);
        }
    }),
    /**
     * Reads the secondary-side product and writes its cooking place type into the cooking place.
     */
    COOKING_PLACE("Место приготовления", new ProductHandler(false) {
        @Override protected void setValues(StoreOperationsReportItem item, @Nullable Product product, @NotNull BigDecimal amount) {
            item.setCookingPlaceType(product != null ? product.getCookingPlaceType() : null);
        }
    });

    @Transient private final Handler handler;

    StoreOperationsDetalization(String name, Handler handler) {
        this.handler = handler;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Copies the values of one query row into a report item, reading them through projections
     * appended earlier.
     */
    public interface ResultHandler {
        void setValue(StoreOperationsReportItem item, CriteriaResult result);
    }

    /**
     * Appends the needed projections to the builder and returns the matching reader for result
     * rows.
     */
    public interface Handler {
        ResultHandler appendProjection(ProjectionBuilder builder, StoreOperationsReportGrouping grouping, boolean toFlag);
    }

    /**
     * Uses one fixed projection whatever the side picked by toFlag.
     */
    public abstract static class SimpleHandler<T> extends DefaultHandler<T> {
        private TypedProjection<T> projection;

        protected SimpleHandler(TypedProjection<T> projection) {
            this.projection = projection;
        }

        @Override protected TypedProjection<T> createProjection(StoreOperationsReportGrouping grouping, boolean toFlag) {return projection;}
    }

    /**
     * Keeps one projection per transaction side and picks the destination one when toFlag is true.
     */
    public abstract static class AnalyticHandler<T> extends DefaultHandler<T> {
        private TypedProjection<T> projectionFrom;
        private TypedProjection<T> projectionTo;

        protected AnalyticHandler(TypedProjection<T> projectionFrom, TypedProjection<T> projectionTo) {
            this.projectionFrom = projectionFrom;
            this.projectionTo = projectionTo;
        }

        @Override protected TypedProjection<T> createProjection(StoreOperationsReportGrouping grouping, boolean toFlag) {
            return toFlag ? projectionTo : projectionFrom;
        }
    }

    /**
     * Handles groupings that need exactly one projection; subclasses only choose it and store its
     * value.
     */
    public abstract static class DefaultHandler<T> implements Handler {
        protected abstract TypedProjection<T> createProjection(StoreOperationsReportGrouping grouping, boolean toFlag);

        protected abstract void setValueInternal(StoreOperationsReportGrouping grouping, boolean toFlag, StoreOperationsReportItem item, T value);

        @Override
        public ResultHandler appendProjection(ProjectionBuilder builder, StoreOperationsReportGrouping grouping, boolean toFlag) {
            TypedProjection<T> projection = createProjection(grouping, toFlag);
            builder.append(projection);

            // The closure keeps the grouping and toFlag given at append time and hands them to
            // setValueInternal with each row's value.
            return (item, result) -> {
                T value = result.get(projection);
                setValueInternal(grouping, toFlag, item, value);
            };
        }
    }

    /**
     * Reads a product and its summed amount from one transaction side and hands both to setValues.
     */
    private static abstract class ProductHandler implements Handler {
        private final boolean primary;

        private ProductHandler(boolean primary) {
            this.primary = primary;
        }

        protected abstract void setValues(StoreOperationsReportItem item, @Nullable Product product, @NotNull BigDecimal amount);

        @Override
        public ResultHandler appendProjection(ProjectionBuilder builder, StoreOperationsReportGrouping grouping, boolean toFlag) {
            // The side is !primary XOR toFlag: a primary handler with toFlag true reads side true,
            // while a secondary one reads side false.
            AccountingTransaction.Part part = AccountingTransaction.getPartProperties(!primary ^ toFlag);

            TypedProjection<Product> projProduct = part.getProduct().typedGroupValue();
            builder.append(projProduct);

            TypedProjection<Decimal> projAmount = part.getAmount().typedSum();
            builder.append(projAmount);

            return (item, result) -> {
                // The amount passes through DecimalUtils.guardNulls before use; source-side
                // amounts are negated, so -2 on the source side becomes 2.
                Decimal amount = DecimalUtils.guardNulls(result.get(projAmount));
                if (!toFlag) {
                    amount = amount.negate();
                }
                setValues(item, result.get(projProduct), amount.toBigDecimal());
            };
        }
    }
}
