/*
 * Models one line of an order: a dish with amount and price from OrderEntry, plus a list of
 * choices, the owning guest, a status, print, cooking and delivery times, a cooking course and a
 * precheque guest number. Deletion is driven by status: an item counts as deleted only when its
 * status is DELETED, and deleting or restoring it cascades to its choices through the shared
 * deletion method. Sums add each included choice's own sum to the item's. split and splitEvenly
 * cut an item into copies made by deepClone, which gives every copied choice a new id, and then
 * share amounts between the original and the copies.
 */
package resto.front.order;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import resto.RestoException;
import resto.back.store.Product;
import resto.caller.TerminalSessionImpl;
import resto.config.CookingPlaceType;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.EntityList;
import resto.db.Guid;
import resto.db.ObsoleteFields;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;

/** 
 * Позиция заказа. Может содержать в себе {@link ChoiceOrderItem выборы}. Помимо свойств, 
 * определяемых классом {@link OrderEntry}, содержит еще ряд дополнительных свойств. 
 */
@DataClass
@ObsoleteFields({ "prechequeGuest" })
public class OrderItem extends OrderEntry implements Cloneable {
    
    // Used only to warn when a processed item is deleted.
    private static final RestoLogger LOG = RestoLogger.getLogger();
    
    /**
     * Выборы, включенные в позицию заказа.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private EntityList<ChoiceOrderItem> choices = new EntityList<>();
    
    /**
     * Гость заказа.
     */
    private OrderGuest guest;
    
    /**
     * Статус позиции заказа. Представлен своеобразной конечной машиной 
     * состояния. 
     */
    private OrderItemStatus status = OrderItemStatus.NEW;

    /**
     * Признак того, что данная позиция печаталась. Признак становится true 
     * в момент печати позиции.
     */
    private boolean printed = false;

    /**
     * Признак того, что данная позиция выдана. Истина, если блюдо снято с
     * раздачи и отнесено гостю.
     */
    private boolean delivered = false;
    
    /**
     * Время начала приготовления данной позиции.
     */
    private Date cookingStartTime = null;
    
    /**
     * Время печати позиции.
     */
    @DefaultNull
    private Date printTime = null;
    
    /**
     * Время выдачи позиции. {@link #isDelivered()}
     */
    @DefaultNull
    private Date deliverTime = null;
    
    /**
     * Курс приготовления блюда.
     */
    private CookingCourse cookingCourse;

    /**
     * Номер гостя в предчеке, к которому привязана позиция.
     */
    @DefaultNumber(1)
    private int prechequeGuestNum = 1;

    //------------------------------------------------------------------------------
    // Конструкторы
    //------------------------------------------------------------------------------

    /** 
     * Конструктор для Hibernate.
     */
    protected OrderItem() {
    }
    
    /**
     * Отмечает начало приготовления данной позиции.
     */
    public void startCooking() {
        // Only the first call records a time, so calling again keeps the original start and the
        // serve time based on it.
        if (!isCookingStarted()) {
            cookingStartTime = TerminalSessionImpl.getOpDate();
        }
    }

    /**
     * Создает позицию заказа, соответствующую гостю, с переданным уникальным идентификатором 
     * и блюдом, находящимся в позиции. 
     */
    public OrderItem(Guid id, Product dish, OrderGuest guest) {
        super(id, dish);
        this.guest = guest;
        // Every new item starts in course 1.
        cookingCourse = new CookingCourse(1);
        // The check runs after super has already stored the dish, but throwing here means no item
        // reaches the caller.
        if (dish == null) {
            throw RestoException.format("Cannot add an item, dish is null");
        }
    }

    //------------------------------------------------------------------------------
    // Функции для работы с выборами.
    //------------------------------------------------------------------------------

    /**
     * Добавляет выбор к позиции заказа.
     *
     * @param choice   выбор.
     * @param choiceId id выбора
     */
    public void addChoice(Product choice, Guid choiceId) {
        // The new choice gets this item as its parent, which isRequired and the choice's cooking
        // place fallback depend on.
        choices.add(new ChoiceOrderItem(choice, choiceId, this));
    }

    /**
     * Убирает выбор из позиции заказа.
     * @param choiceId  id выбора
     */
    public void removeChoice(Guid choiceId) {
        choices.remove(choices.get(choiceId));
    }
    
    /**
     * Устанавливает количество выбора с заданным идентификатором. Если идентификатор неизвестен, то исключение.
     * 
     * @param choiceId уникальный идентификатор выбора
     * @param amount устанавливаемое количество выбора
     */
    public void setChoiceAmount(Guid choiceId, BigDecimal amount) {
        // Looks the choice up by id in the entity list, so the id must belong to one of this
        // item's choices.
        choices.get(choiceId).setAmount(amount);
    }
    
    /**
     * Устанавливает количество определенного по индексу выбора.
     *
     * @param indexOfChoice индекс изменяемого выбора
     * @param amount        устанавливаемое количество выбора
     */
    public void setChoiceAmount(int indexOfChoice, BigDecimal amount) {
        // The index follows the order of getChoices, which also includes deleted choices.
        choices.all().get(indexOfChoice).setAmount(amount);
    }
    
    /**
     * Возвращает выборы, состоящие в позиции заказа.
     * 
     * @return выборы
     */
    public List<ChoiceOrderItem> getChoices() {
        return choices.all();
    }

    /**
     * Возвращает cписок включенных выборов.
     * 
     * @return включенные выборы
     */
    public List<ChoiceOrderItem> getIncludedChoices() {
        // Builds a new list on each call, so changing it leaves the item's choices untouched. The
        // capacity covers the case where no choice is deleted.
        final List<ChoiceOrderItem> includedChoices = new ArrayList<ChoiceOrderItem>(choices.size());
        for (ChoiceOrderItem choice : choices.all()) {
            if (!choice.isDeleted()) {
                includedChoices.add(choice);
            }
        }
        return includedChoices;
    }
    
    /**
     * Строковое представление позиции заказа.
     * 
     * @return строковое представление
     */
    @Override
    protected String toStringOverride() {
        return "Item[" + getId() + "," + getDish() + "," + status + "]";
    }

    /**
     * Отмечает позицию как напечатанную. Если позиция уже напечатана, ничего не делает.
     */
    public void markPrinted() {
        // The price is fixed at print time, so later dish repricing does not change an already
        // printed item. The guest must be set, since it is dereferenced here.
        if (!isPrinted()) {
            // Фиксируем цену позиции
            fixPrice();
            // Устанавливаем у гостя флаг того, что он не новый
            guest.setNotNew();
            // Отмечаем позицию как печатанную
            printed = true;
            printTime = TerminalSessionImpl.getOpDate();
        }
    }

    /**
     * Возвращает статус позиции.
     * 
     * @return статус позиции
     */
    public OrderItemStatus getStatus() {
        return this.status;
    }

    /**
     * Помечает позицию удаленной (включая невыключенные выборы). Удалить можно только напечатанную позицию,
     * иначе генерируется исключение. Удаление проведенной позиции допускается, но пишется предупреждение в лог.
     *
     * @param method сведения о методе удаления
     */
    @Override
    public void setDeleted(OrderDeletionMethod method) {
        // A processed item is still deleted; the warning is the only effect.
        if (isProcessed()) {
            LOG.warn.format("Deleting item without unprocessing!!");
        }
        // An item counts as printed by either its flag or PRINTED status. So an item whose status
        // has moved past PRINTED passes only if the flag was set.
        if(!isPrinted()) { 
            throw RestoException.format("Cannot mark line as deleted (bad line status): %s", this);
        }
        setDeletedCompleted(method);
    }
    
    /**
     * Помечает позицию удаленной безусловно, без проверки статуса.
     * Предназначено для реализации удаления по подтверждению, когда статус в момент подтверждения не важен.
     *
     * @param method сведения о методе удаления
     */
    public void setDeletedCompleted(OrderDeletionMethod method) {
        // Throws when the status is already DELETED, because OrderEntry.setDeleted asks isDeleted,
        // which here reads the status. The status changes only after that check.
        super.setDeleted(method);
        setStatus(OrderItemStatus.DELETED);
        // Choices deleted earlier keep their earlier method and only the rest get this one, which
        // later lets undoDeletion tell the two groups apart.
        for (ChoiceOrderItem choice : choices) {
            if (!choice.isDeleted()) {
                choice.markDeleted(method);
            }
        }
    }
    
    /**
     * Отменяет удаление для позиции и для всех ее выборов, которые были удалены
     * тем же методом. Сбрасывает способ удаления и возвращает позиции статус NEW.
     */
    public void undoDeletion() {
        // The method is saved before delMethod is cleared, because the loop below compares choices
        // against it.
        final OrderDeletionMethod currentDelMethod = delMethod;

        delMethod = null;
        removalType = null;
        // Status returns to NEW whatever it was before deletion. The printed flag is left as it
        // was, so isPrinted can still be true.
        setStatus(OrderItemStatus.NEW);
        for (ChoiceOrderItem choice : choices) {
            // Compares by reference, so only choices deleted together with this item are restored.
            // Example: a choice removed earlier with method A stays deleted when the item, deleted
            // with method B, is restored.
            if (choice.isDeleted() && choice.getDeletionMethod() == currentDelMethod) {
                choice.undoDeletion();
            }
        }
    }
    
    /**
     * Возвращает сумму позиции с выборами. При расчете
     * удаленные выборы не учитываются.
     * 
     * @return сумма позиции заказа
     */
    public BigDecimal getSumWithChoices() {
        return getSumWithChoices(false);
    }
    
    /**
     * Возвращает сумму позиции с выборами, возможно с учетом удаленных.
     * 
     * @param includeDeleted учитывать ли удаленные выборы
     * @return сумма позиции заказа
     */
    public BigDecimal getSumWithChoices(boolean includeDeleted) {
    	// Each choice adds its own price times its own amount, not scaled by the item amount.
    	// Example: item 100 x 2 = 200 and choice 10 x 2 = 20 give 220. With that choice deleted
    	// and includeDeleted false, the total is 200.
    	BigDecimal sum = super.getSum();
        for (ChoiceOrderItem choiceItem : choices.all()) {
            if (choiceItem.isDeleted() && !includeDeleted) {
            	continue;
            }
            sum = sum.add(choiceItem.getSum());
        }
        return sum;
    }

    /**
     * Возвращает оставшееся до готовности блюда в минутах.
     *
     * @return Если блюдо еще не начали готовить, вернется 0.
     */
    public int getMinutesLeft() {
        if (getServeTime() == null) {
            return 0;
        } else {
            // Subtracting 1 ms before the long division makes exact minutes count down: 90 000 ms
            // left gives 1, and exactly 60 000 ms gives 0. Java division rounds toward zero, so an
            // item up to a minute overdue also gives 0, while 90 000 ms overdue gives -1.
            return (int) Math.floor((getServeTime().getTime() - (new Date()).getTime() - 1) / 60000);
        }
    }
    
    /**
     * Функция возвращает сумму для расчета суммы выручки 
     * с учетом неудаленных выборов.
     *
     * @return стоимость учитываемая при расчете выручки
     */
    public BigDecimal getReceiptsSum() {
        // Uses the dish's per-unit receipts sum with plain BigDecimal multiply, not getPrice, so a
        // fixed price does not affect it. Deleted choices are skipped.
        BigDecimal sum = getAmount().multiply(getDish().getReceiptsSum());
        for (ChoiceOrderItem choiceItem : choices.all()) {
            if (!choiceItem.isDeleted()) {
                sum = sum.add(choiceItem.getAmount().multiply(choiceItem.getDish().getReceiptsSum()));
            }
        }
        return sum;
    }
    
    
    /**
     * Устанавливает для позиции признак "Выдана".
     */
    public void setDelivered(boolean delivered) {
    	this.delivered = delivered;
    	// Every call with true stamps a new time over any earlier one; false clears it.
    	if (this.delivered) {
    	    this.deliverTime = TerminalSessionImpl.getOpDate();
    	} else {
    	    this.deliverTime = null;
    	}
    }
    
    /**
     * Возвращает признак "Блюдо выдано"
     */
    public boolean isDelivered() {
    	return this.delivered;
    }
    
    /**
     * Возвращает <tt>true</tt>, если позиция печатана (то есть ее статус был
     * <tt>PRINTED</tt>, или называли по-другому)
     * 
     * @return напечатана ли позиция
     */
    public boolean isPrinted() {
        return this.printed || this.status == OrderItemStatus.PRINTED;
    }

    /**
     * Возвращает время приготовления позиции. Значение вычисляется автоматически как сумма времени начала 
     * приготовления (если известно) и времени приготовления по умолчанию для кухонного места блюда.
     * 
     * @return прогнозируемое время приготовления позиции
     */
    public Date getServeTime() {
    	final Product dish = getDish();
    	final CookingPlaceType type = dish.getCookingPlaceType();
    	// Uses the dish's own cooking place, not this item's getCookingPlaceType. With no cooking
    	// place the serve time equals the cooking start, and before cooking starts the result is
    	// null.
    	return isCookingStarted() ? new Date(cookingStartTime.getTime() + (type != null 
    			? type.getDefaultCookingTimeMillis() 
    			: 0)) 
    			: null;    	
    }    

    /**
     * Возвращает признак того, что готовка блюда началась.
     * 
     * @return <tt>true</tt>, если готовка началась, <tt>false</tt> в противном случае.
     */
    public boolean isCookingStarted() {
        return cookingStartTime != null;
    }
    
    /**
     * Возвращает время начала приготовления позиции.
     */
    public Date getCookingStartTime() {
    	return this.cookingStartTime;
    }
    
    /**
     * Возвращает курс приготовления.
     * 
     * @return курс приготовления
     */
    public CookingCourse getCookingCourse() {
    	return this.cookingCourse;
    }

    /**
     * Вернуть номер курса для показа на вьюшке/клиенте.
     *
     * @return номер курса для показа на вьюшке/клиенте.
     * <p> номер курса - для числового курса приготовления.
     * <p> 0 - для нечислового курса приготовления типа 0.
     * <p> -1 - для остальных нечисловых курсов приготовления.
     */
    public int getCookingCourseForView() {
        // Example: numeric course 2 gives 2, a non-numeric course of type 0 gives 0, and any other
        // non-numeric course gives -1.
        return getCookingCourse().isNumeric()
                ? getCookingCourse().getNumber()
                : (getCookingCourse().getType() == 0 ? 0 : -1);
    }
    
    /**
     * Устанавливает курс приготовления.
     * 
     * @param cookingCourse устанавливаемый курс приготовления
     */
    public void setCookingCourse(CookingCourse cookingCourse) {
    	this.cookingCourse = cookingCourse;
    }
    
    /**
     * "Режет" позицию на две: создает копию позиции с количеством <em>newAmountSplitted</em>, а у исходной
     * позиции уменьшает количество на эту величину. Количества выборов делятся пропорционально; выборы с
     * нулевым количеством в новой позиции удаляются. Id выборов новой позиции меняются на переданные в
     * choiceIdsMap (ключ - id выбора исходной позиции). Если количество отрицательное или больше исходного,
     * генерируется исключение.
     * 
     * @param splittedId ID для расщепленной позиции
     * @param newAmountSplitted количество для новой позиции
     * @param choiceIdsMap ID для выборов (может быть null, если никого менять не надо - choice, который
     * не задан в этой карте тоже остаётся непереименованным.)
     * @return результат расщепления (новая созданная позиция)
     */
    public OrderItem split(Guid splittedId, BigDecimal newAmountSplitted, Map<Guid, Guid> choiceIdsMap) {
        final Map<Guid, Guid> newChoiceIdsMap = new HashMap<Guid, Guid>();
        // Allowed amounts run from 0 up to the full amount inclusive. Example: amount 3 split by 1
        // leaves 2 on this item and 1 on the copy; splitting 4 or -1 throws.
        if (amount.compareTo(newAmountSplitted) >= 0 && newAmountSplitted.signum() >= 0) {
            // The copy already carries fresh choice ids, in the same order as this item's choices,
            // which is what lets the loop pair them by index.
            final OrderItem newItem = deepClone(splittedId);
            final BigDecimal oldAmount = amount;
            amount = oldAmount.subtract(newAmountSplitted);
            newItem.amount = newAmountSplitted;
            final List<ChoiceOrderItem> newChoices = new ArrayList<ChoiceOrderItem>(newItem.choices.all());
            for (int c = 0; c < newChoices.size(); c++) {
                final ChoiceOrderItem choice = choices.all().get(c);
                final ChoiceOrderItem newChoice = newChoices.get(c);
                // Для новой позиции переопределяем id выбора
                if (choiceIdsMap != null && choiceIdsMap.get(choice.getId()) != null) {
                    // Renames are collected, keyed by the copy's fresh id, and applied after the
                    // loop, since changing ids or list order during it would break the index
                    // pairing.
                    newChoiceIdsMap.put(newChoice.getId(), choiceIdsMap.get(choice.getId()));
                }
                // The first part becomes this choice's new amount and the second the copy's. A
                // copy choice whose share is zero or null is dropped instead of being kept at
                // zero.
                final BigDecimal[] splittedChoice = DecimalUtils.split(choice.amount, amount, oldAmount);
                choice.setAmount(splittedChoice[0]);
                if (DecimalUtils.isNullOrZero(splittedChoice[1])) {
                    newItem.removeChoice(newChoice.getId());
                } else {
                    newChoice.setAmount(splittedChoice[1]);
                }
            }
            for (Map.Entry<Guid, Guid> entry : newChoiceIdsMap.entrySet()) {
                // Renaming is done by removing, changing the id and re-adding, so renamed choices
                // end up at the end of the copy's choice list.
                final ChoiceOrderItem choiceOrderItem = newItem.getChoiceById(entry.getKey());
                if (choiceOrderItem == null) {
                    continue;
                }
                newItem.removeChoice(entry.getKey());
                choiceOrderItem.setId(entry.getValue());
                newItem.choices.add(choiceOrderItem);
            }
            return newItem;
        } else {
            throw RestoException.format("Invalid amounts for split");
        }
    }
    
    /**
     * Расщепляет позицию на несколько, делит каждую часть на одинаковое количество от исходной, меняя
     * при этом количество исходной.
     * 
     * @param splittedIds ID для расщепленных позиций. Количество новых равно количеству в списке, {@code >= 1}.
     * Количество позиций (включая исходную) получается на 1 больше.
     * @return новые созданные позиции, которые имеют те же choice-ы с новыми id
     * @throws RestoException если позиция делится менее чем на 2 части (включая исходную)
     */
    public OrderItem[] splitEvenly(List<Guid> splittedIds) {
        // One part always stays with this item, so an empty list means a single part and throws.
        final int totalParts = splittedIds.size() + 1;
        if (totalParts < 2) {
            throw RestoException.format("Too few parts for split: %d", totalParts);
        }
        final BigDecimal[] amounts = DecimalUtils.splitEvenly(getAmount(), totalParts);
        final OrderItem[] result = new OrderItem[splittedIds.size()];
        for (int i = 0; i < splittedIds.size(); i++) {
            // amounts[0] is never passed: each split subtracts its share from this item, which
            // keeps what remains. Later splits divide choices against the already reduced amount.
            // No renaming map is given, so the copies keep the choice ids deepClone assigned.
            result[i] = split(splittedIds.get(i), amounts[i + 1], null);
        }
        return result;
    }
    
    @Override
    public OrderItem deepClone(Guid newId) {
        // Choices are collected first and only then removed and re-added, so the entity list is
        // never changed while it is being iterated.
        final OrderItem clonedItem = (OrderItem) super.deepClone(newId);
        final List<Guid> choicesId = new ArrayList<Guid>();
        final List<ChoiceOrderItem> choiceList = new ArrayList<ChoiceOrderItem>();
        for (ChoiceOrderItem choiceOrderItem : clonedItem.choices.all()) {
            choicesId.add(choiceOrderItem.getId());
            choiceList.add(choiceOrderItem);
        }
        for (Guid guid : choicesId) {
            clonedItem.removeChoice(guid);
        }
        for (ChoiceOrderItem choiceOrderItem : choiceList) {
            // Every copied choice gets a new id, so the copy shares no choice ids with this item,
            // and their order is kept.
            choiceOrderItem.setId(Guid.next());
            clonedItem.choices.add(choiceOrderItem);
        }
        // The copy is attached to the same guest object as this item.
        clonedItem.setGuest(guest);
        return clonedItem;
    }
    
    // -----------------------------------------------------------------------------
    // Вспомогательные функции.
    // -----------------------------------------------------------------------------

    /**
     * Вернуть choice по id/
     * 
     * @param choiceId id choice, который надо найти.
     * @return choice с заданным id, либо null, если нет такого.
     */
    public ChoiceOrderItem getChoiceById(Guid choiceId) {
        // Checks membership first, so an unknown id returns null instead of reaching choices.get.
        if (choices.contains(choiceId)) {
            return choices.get(choiceId);
        } else {
            return null;
        }
    }

    /**
     * Возвращает гостя, которому принадлежит позиция.
     * 
     * @return гость, которому принадлежит позиция
     */
    public OrderGuest getGuest() {
    	return this.guest;
    }
    
    /**
     * Устанавливает гостя, которому принадлежит позиция.
     * 
     * @param guest новый гость, которому принадлежит позиция
     */
    public void setGuest(OrderGuest guest) {
    	this.guest = guest;
    }
    
    /**
     * Возвращает время печати позиции заказа.
     */
    public Date getPrintTime() {
        return this.printTime;
    }
    
    /**
     * Возвращает время выдачи позиции.
     */
    public Date getDeliverTime() {
        return this.deliverTime;
    }
    
    /**
     * Возвращает номер гостя в предчеке.
     */
    public int getPrechequeGuestNum() {
        return prechequeGuestNum;
    }

    /**
     * Устанавливает номер гостя в предчеке.
     */
    public void setPrechequeGuestNum(int prechequeGuestNum) {
        this.prechequeGuestNum = prechequeGuestNum;
    }
    
    @Override
    public boolean shouldWriteoff() {
        // Same rule as for choices, but based on status: written off unless DELETED, and when
        // deleted only if the method says so.
        return status != OrderItemStatus.DELETED || (delMethod != null && delMethod.isShouldWriteoff());
    }
    
    @Override
    public boolean isDeleted() {
        return status == OrderItemStatus.DELETED;
    }
    
    /**
     * Устанавливает статус позиции.
     */
    protected void setStatus(OrderItemStatus status) {
        this.status = status;
    }
    
    /**
     * Переводит позицию в статус Проведена (PROCESSED). Статус позиции
     * изменяется синхронно, после чего вызывается callback с успешным результатом.
     *
     * @param callback callback, получающий результат.
     */
    public void process(final Callback<AgentOkResult> callback) {
        // Runs synchronously: the status is set and the callback always gets a success result in
        // the calling thread before this returns.
        setStatus(OrderItemStatus.PROCESSED);
        callback.completed(new AgentOkResult());
    }

    /**
     * Переводит позицию в статус Новая (NEW). Статус позиции
     * изменяется синхронно, после чего вызывается callback с успешным результатом.
     *
     * @param callback callback, получающий результат.
     */
    public void cancel(final Callback<AgentOkResult> callback) {
        // Resets to NEW from any status without touching the printed flag or deletion data, then
        // reports success synchronously.
        setStatus(OrderItemStatus.NEW);
        callback.completed(new AgentOkResult());
    }

    /**
     * Предназначен для проверки того, что позиция ожидает подтверждения.
     * @return если позиция ожидает подтверждения, то true.
     */
    public boolean isNeedApprove() {
        return status == OrderItemStatus.NEED_APPROVE;
    }

    /**
     * Предназначен для проверки того, что позиция проведена.
     *
     * @return если позиция проведена, то true.
     */
    public boolean isProcessed() {
        return status == OrderItemStatus.PROCESSED;
    }

    /**
     * Предназначен для перевода позиции из статуса ожидания подтверждения в состояение проведена.
     */
    public void approve() {
        // The assert is checked only with assertions enabled; without them, any status is moved to
        // PROCESSED.
        assert isNeedApprove();
        setStatus(OrderItemStatus.PROCESSED);
    }

    /**
     * Дополнительно к родительскому {@link OrderEntry#setRemovalType} устанавливается
     * выбранное значение способа удаления выборам, у которых способ удаления еще не задан.
     *
     * @param removalType способ удаления выбранного блюда.
     */
    @Override
    public void setRemovalType(RemovalType removalType) {
        super.setRemovalType(removalType);
        for (ChoiceOrderItem choice : choices) {
            // Choices that already have a removal type keep it; only unset ones take the item's
            // value.
            if (choice.getRemovalType() == null) {
                choice.setRemovalType(removalType);
            }
        }
    }

}
