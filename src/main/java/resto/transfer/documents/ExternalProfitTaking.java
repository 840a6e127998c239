/*
 * Builds profit-taking export documents from cash sessions. getByFilter loads the
 * CloseSessionEvent rows that match an export filter, and create turns each session into one
 * document. For each session, create finds the orders that sold advance products and the orders
 * paid as delivery. It then sums the session's payment transactions per ItemGroup key. Each
 * distinct key becomes one ExternalProfitTakingItem, and totalSum is the sum of all item amounts.
 */
package resto.transfer.documents;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Criteria;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.CreditOrderTransaction;
import resto.back.accounting.OrderPaymentTransaction;
import resto.back.accounting.TransactionType;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.back.store.Product;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.PropertyUtil;
import resto.front.User;
import resto.front.payment.PaymentSystem;
import resto.front.payment.PaymentType;
import resto.replication.ServerInstance;
import resto.transfer.documents.orders.ExternalTypeOfActivity;
import resto.utils.DateInfo;
import resto.utils.DecimalUtils;

/**
 * Внешний документ - Снятие прибыли
 */
@DataClass
public class ExternalProfitTaking extends ExternalDocument {
  /** Номер кассового аппарата */
  private int cashRegisterNumber;
  /** Номер смены */
  private int sessionNumber;
  /** Серийный номер кассового аппарата */
  @DefaultNull
  private String cashRegisterSerial;
  /** Фискальный номер смены */
  @DefaultNull
  private Integer sessionFiscalNumber;

  /** Общая сумма документа */
  private BigDecimal totalSum;

  /**
   * Leaves totalSum null, whereas the session constructor starts it at zero.
   */
  protected ExternalProfitTaking() {
  }

  /**
   * The header date and the document number both come from the session's date, department and
   * session number. The fourth header flag is true only when the session has a close date.
   */
  public ExternalProfitTaking(@NotNull CloseSessionEvent closeEvent) {
    super(ExternalDocumentType.PROFIT_TAKING_DOCUMENT,
          new Header(DateInfo.of(closeEvent.getDate()).toDate(),
                     generateDocNumber(closeEvent.getDepartment(), DateInfo.of(closeEvent.getDate()),
                                       closeEvent.getSessionNumber()), false,
                     closeEvent.getCloseDate() != null, closeEvent.getSessionId(), closeEvent.getConception()));
    // Starts at zero because create adds every group sum to it; a null here would make the first
    // add throw.
    this.totalSum = BigDecimal.ZERO;
    this.cashRegisterNumber = closeEvent.getCashRegNumber();
    this.cashRegisterSerial = closeEvent.getCashRegSerial();
    this.sessionFiscalNumber = closeEvent.getFiscalNumber();
    this.sessionNumber = closeEvent.getSessionNumber();
  }

  @NotNull
  public static List<ExternalProfitTaking> getByFilter(@NotNull DocumentExportFilter filter) {
    final Set<DepartmentEntity> departments = filter.getDepartmentsFilterIncludingStores();
    // The lambda receives one part of the department set at a time and builds a separate query for
    // that part.
    final List<CloseSessionEvent> closeEvents = PropertyUtil.split1(departments, departmentsPart -> {
      final Criteria criteria = HibernateSession.get().createCriteria(CloseSessionEvent.class);
      criteria.add(filter.getDateCriterion(CloseSessionEvent.DATE));
      // Unless unprocessed sessions are requested, only sessions with a close date are exported,
      // so still-open sessions are skipped.
      if (!filter.isIncludeUnprocessed()) {
        criteria.add(CloseSessionEvent.CLOSE_DATE.isNotNull());
      }
      // The department restriction is applied only in a chain edition; otherwise every session in
      // the date range matches, whatever departments the filter holds.
      if (EditionManager.INSTANCE.current().isChain()) {
        criteria.add(CloseSessionEvent.DEPARTMENT.isIn(departmentsPart));
      }
      return (List<CloseSessionEvent>)criteria.list();
    });
    if (closeEvents.isEmpty()) {
      return Collections.<ExternalProfitTaking>emptyList();
    }
    final List<ExternalProfitTaking> res = new ArrayList<ExternalProfitTaking>();
    // Each session goes through create on its own, so every session runs its own advance, delivery
    // and transaction queries.
    for (CloseSessionEvent event : closeEvents) {
      res.addAll(create(event));
    }
    return res;
  }

  /**
   * Maps each order id in the given sessions to the advance product it sold. Advance products are
   * the replenish product and the activation products of every non-deleted payment system. Only
   * non-deleted sale rows with a positive DISH_DISCOUNT_SUM count. If one order sold several
   * advance products, the row read last wins in the map.
   */
  @NotNull
  private static Map<Guid, Product> getAdvanceOrders(@NotNull List<Guid> sessionsIds) {
    final Map<Guid, Product> advanceOrders = Maps.newHashMap();
    Set<Product> advanceProducts = Sets.newHashSet();
    final List<PaymentSystem> paymentSystemList = RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(PaymentSystem.class);
    for (PaymentSystem ps : paymentSystemList) {
      if (ps.getReplenishProduct() != null) {
        advanceProducts.add(ps.getReplenishProduct());
      }
      if (ps.getActivationProducts() != null) {
        advanceProducts.addAll(ps.getActivationProducts());
      }
    }
    // With no advance products defined or no session ids given, no query runs and the map comes
    // back empty.
    if (!advanceProducts.isEmpty() && !sessionsIds.isEmpty()) {
      // The lambda receives a part of the session ids and a part of the advance products. The
      // extra function reads the product column from each result row.
      final List<CriteriaResult> criteriaResultList = PropertyUtil.split2(sessionsIds, advanceProducts,
        criteriaResult -> criteriaResult.get(ItemSaleEvent.DISH_INFO.typedValue()),
        (sessionIdsPart, advanceProductsPart) -> {
          final Criteria criteria = HibernateSession.get().createCriteria(ItemSaleEvent.class);
          criteria.add(ItemSaleEvent.DISH_INFO.isIn(advanceProductsPart));
          criteria.add(ItemSaleEvent.SESSION_ID.isIn(sessionIdsPart));
          criteria.add(ItemSaleEvent.CRITERION_NOT_DELETED);
          criteria.add(ItemSaleEvent.DISH_DISCOUNT_SUM.greaterThan(BigDecimal.ZERO));
          final ProjectionBuilder builder = new ProjectionBuilder();
          builder.append(ItemSaleEvent.ORDER_ID.typedValue());
          builder.append(ItemSaleEvent.DISH_INFO.typedValue());
          return builder.buildAndList(criteria);
        });
      for (CriteriaResult criteriaResult : criteriaResultList) {
        Guid orderId = criteriaResult.get(ItemSaleEvent.ORDER_ID.typedValue());
        advanceOrders.put(orderId, criteriaResult.get(ItemSaleEvent.DISH_INFO.typedValue()));
      }
    }
    return advanceOrders;
  }

  /**
   * Collects the ids of orders in the given sessions that have at least one payment event flagged
   * as delivery. An order paid several times appears once.
   */
  @NotNull
  private static Set<Guid> getDeliveryOrder(@NotNull List<Guid> sessionsIds) {
    final List<CriteriaResult> criteriaResultList = PropertyUtil.split1(sessionsIds, sessionsIdsPart -> {
      final Criteria orderPaymentCriteria = HibernateSession.get().createCriteria(OrderPaymentEvent.class);

      orderPaymentCriteria.add(OrderPaymentEvent.SESSION_ID.isIn(sessionsIdsPart));
      orderPaymentCriteria.add(OrderPaymentEvent.IS_DELIVERY.isEqualTo(true));

      ProjectionBuilder builder = new ProjectionBuilder();
      builder.append(OrderPaymentEvent.ORDER_ID.typedValue());

      return builder.buildAndList(orderPaymentCriteria);
    });
    Set<Guid> orders = new LinkedHashSet<>();
    for (CriteriaResult criteriaResult : criteriaResultList) {
      Guid orderId = criteriaResult.get(OrderPaymentEvent.ORDER_ID.typedValue());
      orders.add(orderId);
    }
    return orders;
  }

  /**
   * Returns the counteragent on the transaction's TO side. PREPAY and PREPAY_RETURN transactions
   * instead yield null, so they group with no card holder and no card. A null transaction type
   * falls through to the counteragent.
   */
  @Nullable
  public static User getUserToFromTransaction(@NotNull CriteriaResult criteriaResult,
                                              @Nullable TransactionType transactionType) {
    if (transactionType != null && (transactionType == TransactionType.PREPAY ||
                                    transactionType == TransactionType.PREPAY_RETURN)) {
      return null;
    }
    return criteriaResult.get(OrderPaymentTransaction.TO.getCounteragent().typedValue());
  }

  /**
   * Always returns a list with exactly one document for the session. A session with no qualifying
   * transactions gives a document with no items and a totalSum of zero.
   */
  public static List<ExternalProfitTaking> create(CloseSessionEvent event) {
    final List<ExternalProfitTaking> res = new ArrayList<ExternalProfitTaking>();
    // The single session id is wrapped in a list because both lookup helpers take lists of session
    // ids.
    final List<Guid> events = Lists.newArrayList();
    events.add(event.getSessionId());
    final Map<Guid, Product> advanceOrders = getAdvanceOrders(events);
    final Set<Guid> deliveryOrders = getDeliveryOrder(events);
    final Map<ItemGroup, BigDecimal> payByType = Maps.newHashMap();
    final Criteria criteria = HibernateSession.get().createCriteria(OrderPaymentTransaction.class);
    criteria.add(OrderPaymentTransaction.SESSION_ID.isEqualTo(event.getSessionId()));
    // Closed-prepay transactions, their returns and tips are left out of every sum.
    criteria.add(OrderPaymentTransaction.TYPE.isNotIn(TransactionType.PREPAY_CLOSED,
                                                      TransactionType.PREPAY_CLOSED_RETURN, TransactionType.TIPS));

    final ProjectionBuilder builder = new ProjectionBuilder();
    builder.append(OrderPaymentTransaction.SUM.typedValue());
    builder.append(OrderPaymentTransaction.TO.getCounteragent().typedValue());
    builder.append(OrderPaymentTransaction.PAYMENT_TYPE.typedValue());
    builder.append(OrderPaymentTransaction.TYPE.typedValue());
    builder.append(OrderPaymentTransaction.ORDER_ID.typedValue());

    for (CriteriaResult criteriaResult : builder.buildAndList(criteria)) {
      final BigDecimal paymentSum = DecimalUtils.toBigDecimal(criteriaResult.get(OrderPaymentTransaction.SUM.typedValue()));
      final PaymentType paymentType = criteriaResult.get(OrderPaymentTransaction.PAYMENT_TYPE.typedValue());
      final Guid orderId = criteriaResult.get(OrderPaymentTransaction.ORDER_ID.typedValue());
      final TransactionType transactionType = criteriaResult.get(OrderPaymentTransaction.TYPE.typedValue());
      final User userTo = getUserToFromTransaction(criteriaResult, transactionType);
      final Product orderAdvanceProduct = advanceOrders.get(orderId);
      final ItemGroup itemGroup = new ItemGroup(userTo, paymentType);
      if (orderAdvanceProduct != null) {
        itemGroup.setAdvanceProduct(orderAdvanceProduct);
      }
      // The advance product and the delivery flag are set before the map lookup because both take
      // part in equals and hashCode. Changing them after the key is stored would leave it in the
      // wrong hash bucket.
      itemGroup.setDelivery(deliveryOrders.contains(orderId));
      // Example: cash payments of 100 and 50 with no counteragent, no advance product and no
      // delivery build equal keys and merge into 150. A delivery cash payment of 30 differs only
      // in isDelivery, so it forms its own group, and totalSum ends at 180.
      final BigDecimal sum = payByType.get(itemGroup);
      if (sum == null) {
        payByType.put(itemGroup, paymentSum);
      } else {
        payByType.put(itemGroup, sum.add(paymentSum));
      }
    }

    final ExternalProfitTaking externalDoc = new ExternalProfitTaking(event);
    // In a chain each item gets the session's department; otherwise
    // fillDepartmentAndJurPersonInRMS fills the department and legal entity.
    final boolean isChain = ServerInstance.isChain();
    // Items follow HashMap iteration order, so their order in the document is not defined.
    for (Map.Entry<ItemGroup, BigDecimal> item : payByType.entrySet()) {
      externalDoc.totalSum = externalDoc.totalSum.add(item.getValue());
      final ExternalProfitTakingItem externalItem = new ExternalProfitTakingItem(item.getKey().getPaymentType(), item.getValue());
      externalItem.setCard(item.getKey().getCard());
      externalItem.setCardHolder(item.getKey().getCardHolder());
      if (isChain) {
        externalItem.setDepatment(event.getDepartment());
      } else {
        externalItem.fillDepartmentAndJurPersonInRMS();
      }
      externalItem.setAdvanceProduct(item.getKey().getAdvanceProduct());
      // Orders found among the delivery payments are marked DELIVERY; every other group counts as
      // RESTAURANT.
      externalItem.setTypeOfActivity(item.getKey().isDelivery() ?
                                     ExternalTypeOfActivity.DELIVERY : ExternalTypeOfActivity.RESTAURANT);
      externalDoc.items.add(externalItem);
    }
    res.add(externalDoc);
    return res;
  }

  /**
   * Mutable grouping key. Two transactions share one item only when payment type, card slip, card
   * holder, advance product and delivery flag are all equal. The setters change the hash, so a key
   * must be complete before it is put into a map.
   */
  static class ItemGroup {

    private final PaymentType paymentType;
    private String card;
    private User cardHolder;
    private Product advanceProduct;
    private boolean isDelivery;

    /**
     * The card starts as an empty string. For credit transactions it takes the counteragent's
     * auth-card slip, and the counteragent becomes the card holder. Other transactions keep no
     * holder.
     */
    ItemGroup(OrderPaymentTransaction transaction) {
      this.paymentType = transaction.getPaymentType();
      this.card = "";
      if (transaction instanceof CreditOrderTransaction) {
        final CreditOrderTransaction creditTransaction = (CreditOrderTransaction) transaction;
        if (creditTransaction.getCounteragent() != null && creditTransaction.getCounteragent().getAuthCard() != null) {
          this.card = creditTransaction.getCounteragent().getAuthCard().getSlip();
        }
        if (creditTransaction.getCounteragent() != null) {
          this.cardHolder = creditTransaction.getCounteragent();
        }
      }
    }

    /**
     * The card stays null when userTo is null or has no auth card, so such keys equal only other
     * keys whose card is also null.
     */
    ItemGroup(User userTo, PaymentType paymentType) {
      this.paymentType = paymentType;
      this.cardHolder = userTo;
      if (userTo != null && userTo.getAuthCard() != null) {
        this.card = userTo.getAuthCard().getSlip();
      }
    }

    /**
     * Compares all five key fields with null-tolerant Objects.equal. The exact class check means a
     * subclass instance never equals an ItemGroup.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      final ItemGroup itemGroup = (ItemGroup) o;
      return Objects.equal(card, itemGroup.card) &&
             Objects.equal(paymentType, itemGroup.paymentType) &&
             Objects.equal(advanceProduct, itemGroup.advanceProduct) &&
             Objects.equal(isDelivery, itemGroup.isDelivery) &&
             Objects.equal(cardHolder, itemGroup.cardHolder);
    }

    @Override
    public int hashCode() {
      // Hashes the same five fields that equals compares, so equal keys always share a hash.
      return Objects.hashCode(paymentType, card, advanceProduct, isDelivery, cardHolder);
    }

    public PaymentType getPaymentType() {
      return paymentType;
    }

    public String getCard() {
      return card;
    }

    public User getCardHolder() {
      return cardHolder;
    }

    public Product getAdvanceProduct() {
      return advanceProduct;
    }

    public void setAdvanceProduct(Product advanceProduct) {
      this.advanceProduct = advanceProduct;
    }

    public boolean isDelivery() {
      return isDelivery;
    }

    public void setDelivery(boolean delivery) {
      isDelivery = delivery;
    }
  }

  /**
   * The sum of all item amounts added in create. It is null on an instance built by the
   * no-argument constructor unless something else assigns it.
   */
  public BigDecimal getTotalSum() {
    return totalSum;
  }

  public int getCashRegisterNumber() {
    return cashRegisterNumber;
  }

  public void setCashRegisterNumber(int cashRegisterNumber) {
    this.cashRegisterNumber = cashRegisterNumber;
  }

  public int getSessionNumber() {
    return sessionNumber;
  }

  public void setSessionNumber(int sessionNumber) {
    this.sessionNumber = sessionNumber;
  }

  public String getCashRegisterSerial() {
    return cashRegisterSerial;
  }

  public void setCashRegisterSerial(String cashRegisterSerial) {
    this.cashRegisterSerial = cashRegisterSerial;
  }

  public Integer getSessionFiscalNumber() {
    return sessionFiscalNumber;
  }

  public void setSessionFiscalNumber(Integer sessionFiscalNumber) {
    this.sessionFiscalNumber = sessionFiscalNumber;
  }
}
